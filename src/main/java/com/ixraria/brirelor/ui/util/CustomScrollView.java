/*
 * A ScrollView that tells a listener only when the vertical offset moves onto or off the very top,
 * not on every scroll step.
 */
package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    public interface IScrollViewListener {
        void onTopScrollChanged(boolean onTop);
    }

    IScrollViewListener mScrollViewListener = null;
    /**
     * Starts true because a new scroll view sits at offset zero; it is only updated while a
     * listener is set.
     */
    boolean mTop = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(IScrollViewListener listener){
        mScrollViewListener = listener;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        if(mScrollViewListener != null) {
            // Scrolling to 0, 40, 80, then 0 fires false once at 40 and true once at 0.
            if(t == 0) {
                if(!mTop){
                    mScrollViewListener.onTopScrollChanged(true);
                    mTop = true;
                }
            } else {
                if(mTop) {
                    mScrollViewListener.onTopScrollChanged(false);
                    mTop = false;
                }
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
