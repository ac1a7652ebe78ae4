package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that is always as tall as its page, so a surrounding scroll view scrolls the whole
 * page instead of the WebView scrolling inside a fixed height.
 */
public class GrowingWebView extends WebView {

    public GrowingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a size no page reaches lets the WebView take its content height, whatever
        // height the parent offered. The WebView asks for a new layout when the content grows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
