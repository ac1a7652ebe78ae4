package com.ixraria.brirelor.ui.messaging;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.JobViews;

import java.lang.reflect.Field;

/** A finger on list rows and list scrolling, for the messaging, notification and coach job tests. */
public final class Lists {

    private Lists() {
    }

    /** Taps the shown row of the list that holds a view with this text. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (JobViews.withText(row, text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in:\n" + AppHost.visibleTexts(list));
    }

    /** Scrolls the list to the position and lets the scroll come to rest there. */
    public static void scrollTo(ListView list, int position) throws Exception {
        list.setSelection(position);
        AppHost.settle(100);
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
