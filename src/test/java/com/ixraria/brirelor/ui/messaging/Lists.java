package com.ixraria.brirelor.ui.messaging;

import android.widget.AbsListView;
import android.widget.ListView;

import com.ixraria.brirelor.AppHost;

import java.lang.reflect.Field;

/** A finger on list rows and list scrolling, for the messaging, notification and coach job tests. */
public final class Lists {

    private Lists() {
    }

    /** Scrolls to the first row of the list whose texts hold text and taps it. */
    public static void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.setSelection(i);
                AppHost.settle(50);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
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
