package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager, its first child, that is narrower than the container. Children are not
 * clipped, so the neighbouring pages show beside the current one, and touches anywhere in the
 * container go to the pager. The pager's page listener must forward onPageScrolled and
 * onPageScrollStateChanged here so the neighbours are redrawn while it scrolls.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private boolean mNeedsRedraw = false;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches beside the pager land on the neighbouring pages. They are handed to the pager in
        // its own coordinates, so a tap reaches the page drawn there and a drag moves the pager.
        MotionEvent pagerEvent = MotionEvent.obtain(ev);
        pagerEvent.offsetLocation(-mPager.getLeft(), -mPager.getTop());
        boolean handled = mPager.dispatchTouchEvent(pagerEvent);
        pagerEvent.recycle();
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pages outside the pager's bounds are not invalidated by its scrolling.
        if (mNeedsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }
}
