/*
 * A horizontally scrolling tab strip that follows a ViewPager. Tabs are TextViews added to a
 * LinearLayout that addTab creates on first use. onLayout gives every tab an equal share of the
 * strip width. updateSwipe places an underline between the current tab and its neighbour, and
 * dispatchDraw paints it along with a bottom shadow, an optional top border and dividers.
 * bindToPager needs a pager that already has an adapter: it rebuilds the tabs from the page
 * titles, drives updateSwipe from pager scrolls and routes tab clicks back to the pager.
 */
package com.ixraria.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

public class SwipeStrip extends HorizontalScrollView implements View.OnClickListener {
    private int TAG = 12;
    private int position;
    private float x1, x2;

    /**
     * Re-applies the underline for the stored position with zero offset; posted from onLayout so
     * it measures tabs after their new minimum widths take effect.
     */
    private Runnable action = new Runnable() {
        @Override
        public void run() {
            updateSwipe(position, 0);
        }
    };

    private boolean active;
    private Paint underline_paint, shadow_paint, borderTop;
    private ViewGroup container;

    private int dp1, dp2, dp8, dp12;

    public SwipeStrip(Context context) {
        super(context);
        init();
    }

    public SwipeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources resources = getResources();
        // Converts dp to pixels using display density and truncates; at density 2.0, dp8 becomes
        // 16 px.
        dp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
        dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());

        underline_paint = new Paint();
        underline_paint.setColor(resources.getColor(R.color.swipestrip_underline));
        shadow_paint = new Paint();
        shadow_paint.setColor(resources.getColor(R.color.swipestrip_shadow));
    }

    /**
     * Once set, dispatchDraw paints a 2dp band across the top of the visible area in this color.
     */
    public void setTopBoder(int color) {
        borderTop = new Paint();
        borderTop.setColor(color);
    }

    // Width the tabs were last sized for; reset to 0 to force resizing on the next layout.
    int lastWidth = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (container == null) {
            return;
        }

        int width = getWidth();
        // Resizing happens only when the width changes; addTab and removeAllTabs zero lastWidth to
        // force it.
        if (lastWidth == width) {
            return;
        }

        lastWidth = width;

        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            assert child != null;
            // Integer division drops the remainder: a width of 1080 with 7 tabs gives each tab at
            // least 154 px, 1078 in total.
            child.setMinimumWidth(width / count);
        }
        if (count > 0) {
            container.post(action);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the decorations sit on top of the tab text.
        super.dispatchDraw(canvas);

        if (active) {
            // x1 and x2 are in content coordinates, so the underline scrolls with the tabs.
            canvas.drawRect(x1, getHeight() - dp8, x2, getHeight(), underline_paint);
        }
        // Offset by getScrollX so the shadow line stays fixed across the visible area while the
        // content scrolls.
        canvas.drawRect(getScrollX(), getHeight() - dp2, getScrollX() + getWidth(), getHeight(),
                shadow_paint);
        if (borderTop != null) {
            canvas.drawRect(getScrollX(), 0, getScrollX() + getWidth(), dp2, borderTop);
        }

        if (container != null) {
            // Stops before the last child, so a 1dp divider inset 12dp top and bottom is drawn
            // only between adjacent tabs.
            for (int i = 0; i < container.getChildCount() - 1; ++i) {
                View child = container.getChildAt(i);
                assert child != null;
                float x = child.getX() + child.getWidth();
                canvas.drawRect(x, dp12, x + dp1, getHeight() - dp12, shadow_paint);
            }
        }
    }

    float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Interpolates the underline edges between the tab at position and its neighbour. For tab 1 at
     * x=200 and tab 2 at x=400, both 200 px wide, an offset of 0.25 gives x1=250 and x2=450.
     */
    public void updateSwipe(int position, float positionOffset) {
        if (container == null) {
            return;
        }

        this.position = position;
        View child = container.getChildAt(this.position);
        if (child != null) {
            active = true;

            // A negative offset looks at the previous tab and the magnitude is used as the
            // fraction. A zero offset picks the next tab with fraction 0, leaving the underline on
            // the current one.
            int lookAhead = position + (positionOffset < 0 ? -1 : 1);
            View child2 = container.getChildAt(lookAhead);
            float l1 = child.getX(), r1 = l1 + child.getWidth();
            if (child2 == null) {
                x1 = l1;
                x2 = r1;
            } else {
                float l2 = child2.getX(), r2 = l2 + child2.getWidth();
                float k = Math.abs(positionOffset);
                x1 = lerp(l1, l2, k);
                x2 = lerp(r1, r2, k);
            }

            // Scrolls so the underline's left edge sits 100 px from the strip's left edge.
            scrollTo((int) x1 - 100, 0);
        } else {
            // Hides the underline when position has no tab, for example while the strip is empty.
            active = false;
        }
        invalidate();
    }

    public void removeAllTabs() {
        if (container != null) {
            lastWidth = 0;
            container.removeAllViews();
        }
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        super.updateViewLayout(view, params);
    }

    public void addTab(String text) {
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            addView(container);
        }

        TextView view = (TextView) inflate(getContext(), R.layout.swipestrip_textview, null);
        view.setText(text);
        view.setOnClickListener(this);
        // The child count before adding becomes the tab's index tag (0, 1, 2, …). removeAllTabs
        // clears the children, so rebuilt tabs are numbered from 0 again.
        view.setTag(container.getChildCount());
        container.addView(view);
        lastWidth = 0;
    }

    @Override
    public void onClick(View v) {
        if (onPageChangeListener != null) {
            // Only the listener installed by bindToPager, or one set through
            // setOnPageChangeListener, receives the click; the tag is cast back to the page index.
            onPageChangeListener.onPageSelected((Integer) v.getTag());
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener;

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void bindToPager(final ViewPager pager) {
        bindToPager(pager, null);
    }

    /**
     * Initializes the strip with the view pager.
     */
    public void bindToPager(final ViewPager pager, final ViewPager.OnPageChangeListener innerListener) {

        // Read once, so later adapter changes on the pager are not picked up.
        final PagerAdapter adapter = pager.getAdapter();

        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                removeAllTabs();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    addTab(String.valueOf(adapter.getPageTitle(i)));
                }
            }
        };
        adapter.registerDataSetObserver(observer);
        // Called immediately so the tabs exist before the first layout, not just after the next
        // data change.
        observer.onChanged();

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (innerListener != null) {
                    innerListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
                updateSwipe(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (innerListener != null) {
                    innerListener.onPageSelected(position);
                }
                eventForCurrentPage(position, adapter, "Changed");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (innerListener != null) {
                    innerListener.onPageScrollStateChanged(state);
                }
            }
        };
        // Uses the last position stored by updateSwipe, which is 0 before any update.
        eventForCurrentPage(position, adapter, "Initial");

        pager.setOnPageChangeListener(onPageChangeListener);
        // Replaces any click listener set earlier. Clicking a tab smooth-scrolls the pager, whose
        // own listener then reports the "Changed" event.
        setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pager.setCurrentItem(position, true);
            }
        });
    }

    private void eventForCurrentPage(int index, PagerAdapter adapter, final String label) {
        CharSequence title = adapter.getPageTitle(index);
        // Falls back to "Unnamed" when the adapter returns no title; the index is appended in
        // parentheses to the reported name.
        String name = title == null ? "Unnamed" : title + "";
        Utilities.instance().trackEvent("Page selected", name + " (" + index + ")",
                label, 0L);
    }
}
