// Stand-in for uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
// (ActionBar-PullToRefresh 0.9.x): a FrameLayout that watches touches on its pullable views. A
// downward pull (down, move down by half the pulled view's height or at least the touch slop)
// on a pullable view that is at its top starts a refresh: isRefreshing() turns true, the
// header shows the refreshing text and the listener's onRefreshStarted(view) is called.
// setRefreshing and setRefreshComplete change the state without calling the listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {

    private static final float REFRESH_SCROLL_DISTANCE = 0.5f;

    /** Used for pullable views without a delegate of their own: ready while at their top. */
    private static final ViewDelegate TOP_DELEGATE = new ViewDelegate() {
        @Override
        public boolean isReadyForPull(View view, float x, float y) {
            // The library picks a built-in delegate by view class, such as list, scroll and web
            // views. This stub instead asks any view without a delegate of its own whether it can
            // still scroll up; canScrollVertically(-1) is false once the view is at its top.
            return !view.canScrollVertically(-1);
        }
    };

    private final int mTouchSlop;
    private final DefaultHeaderTransformer mHeaderTransformer = new DefaultHeaderTransformer();
    private final Map<View, ViewDelegate> mPullableViews = new LinkedHashMap<View, ViewDelegate>();
    private OnRefreshListener mOnRefreshListener;
    private boolean mIsRefreshing;

    private View mPullView;
    private float mInitialMotionX, mInitialMotionY;
    private boolean mIsBeingDragged;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setUp(Activity activity, OnRefreshListener listener) {
        mPullableViews.clear();
        resetTouch();
        mOnRefreshListener = listener;
        mHeaderTransformer.onViewCreated(activity, this);
    }

    void addChildrenAsPullable(int[] viewIds) {
        for (int viewId : viewIds) {
            View view = findViewById(viewId);
            if (view != null) {
                mPullableViews.put(view, null);
            }
        }
    }

    void addChildrenAsPullable(View[] views) {
        for (View view : views) {
            if (view != null) {
                mPullableViews.put(view, null);
            }
        }
    }

    void addAllChildrenAsPullable() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderTransformer.getHeaderView()) {
                mPullableViews.put(child, null);
            }
        }
    }

    void setViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
        for (Map.Entry<View, ViewDelegate> entry : mPullableViews.entrySet()) {
            if (viewClass.isInstance(entry.getKey())) {
                entry.setValue(delegate);
            }
        }
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return mHeaderTransformer;
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        setRefreshingInt(null, refreshing, false);
    }

    public void setRefreshComplete() {
        setRefreshingInt(null, false, false);
    }

    private void setRefreshingInt(View view, boolean refreshing, boolean fromTouch) {
        if (mIsRefreshing == refreshing) {
            return;
        }
        resetTouch();
        mIsRefreshing = refreshing;
        if (refreshing) {
            if (fromTouch && mOnRefreshListener != null) {
                mOnRefreshListener.onRefreshStarted(view);
            }
            // The listener may already have completed the refresh.
            if (mIsRefreshing) {
                mHeaderTransformer.onRefreshStarted();
            }
        } else {
            mHeaderTransformer.onReset();
        }
    }

    private boolean canPull() {
        return isEnabled() && !mIsRefreshing && mOnRefreshListener != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            resetTouch();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkDragStart(event);
                }
                if (mIsBeingDragged) {
                    checkPullDistance(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            resetTouch();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch; keep the following events if it is on a pullable view.
                startTracking(event);
                return mPullView != null;
            case MotionEvent.ACTION_MOVE:
                if (mPullView == null) {
                    return false;
                }
                if (!mIsBeingDragged) {
                    checkDragStart(event);
                }
                if (mIsBeingDragged) {
                    checkPullDistance(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    checkPullDistance(event.getY());
                }
                resetTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                return true;
        }
        return mPullView != null;
    }

    private void startTracking(MotionEvent event) {
        resetTouch();
        mPullView = findReadyView(event.getX(), event.getY());
        mInitialMotionX = event.getX();
        mInitialMotionY = event.getY();
    }

    private void checkDragStart(MotionEvent event) {
        if (mPullView == null) {
            return;
        }
        float yDiff = event.getY() - mInitialMotionY;
        float xDiff = Math.abs(event.getX() - mInitialMotionX);
        if (yDiff > mTouchSlop && yDiff > xDiff) {
            mIsBeingDragged = true;
        } else if (yDiff < -mTouchSlop) {
            // An upward move scrolls the view; this touch is no pull.
            resetTouch();
        }
    }

    private void checkPullDistance(float y) {
        float needed = Math.max(mTouchSlop, mPullView.getHeight() * REFRESH_SCROLL_DISTANCE);
        if (y - mInitialMotionY >= needed) {
            setRefreshingInt(mPullView, true, true);
        }
    }

    /** The shown pullable view under (x, y), in this layout's coordinates, that is ready for a pull. */
    private View findReadyView(float x, float y) {
        int[] layoutLocation = new int[2];
        int[] viewLocation = new int[2];
        getLocationInWindow(layoutLocation);
        for (Map.Entry<View, ViewDelegate> entry : mPullableViews.entrySet()) {
            View view = entry.getKey();
            if (!view.isShown()) {
                continue;
            }
            view.getLocationInWindow(viewLocation);
            float left = viewLocation[0] - layoutLocation[0];
            float top = viewLocation[1] - layoutLocation[1];
            if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
                ViewDelegate delegate = entry.getValue() != null ? entry.getValue() : TOP_DELEGATE;
                if (delegate.isReadyForPull(view, x - left, y - top)) {
                    return view;
                }
            }
        }
        return null;
    }

    private void resetTouch() {
        mPullView = null;
        mIsBeingDragged = false;
    }
}
