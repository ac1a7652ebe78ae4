package com.ixraria.brirelor.ui.shared;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.MarginLayoutParams;

import com.ixraria.brirelor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /**
     * Children go left to right and wrap when the next one does not fit; margins and padding
     * count, gone children take no room, and a child wider than the row gets a row of its own.
     */
    @Test
    public void childrenWrapIntoRows() {
        FlowLayout flow = new FlowLayout(AppHost.context(), null);
        flow.setPadding(10, 5, 10, 5);
        View a = add(flow, 100, 30, 0);
        View b = add(flow, 100, 40, 10);
        View gone = add(flow, 50, 50, 0);
        gone.setVisibility(View.GONE);
        View c = add(flow, 100, 20, 0);
        View wide = add(flow, 300, 10, 0);

        flow.measure(MeasureSpec.makeMeasureSpec(260, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());

        assertEquals(10, a.getLeft());
        assertEquals(5, a.getTop());
        assertEquals(120, b.getLeft()); // 10 + 100 + its left margin 10
        assertEquals(15, b.getTop());
        assertEquals(10, c.getLeft()); // 230 + 100 > 250: next row
        assertEquals(65, c.getTop()); // 5 + row of 40 + 2 * 10 margin
        assertEquals(10, wide.getLeft());
        assertEquals(85, wide.getTop());
        assertEquals(5 + 60 + 20 + 10 + 5, flow.getMeasuredHeight());
    }

    private static View add(FlowLayout flow, int width, int height, int margin) {
        View child = new View(flow.getContext());
        MarginLayoutParams lp = new MarginLayoutParams(width, height);
        lp.setMargins(margin, margin, margin, margin);
        flow.addView(child, lp);
        return child;
    }
}
