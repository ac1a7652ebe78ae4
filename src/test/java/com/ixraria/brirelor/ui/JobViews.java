package com.ixraria.brirelor.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.shared.DrawerItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a user's finger and eyes do on the account and start page screens, for the job tests. */
public final class JobViews {

    private JobViews() {
    }

    /** Lets the panel fades (and other short animations) run to their end. */
    public static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The shown view under root whose text is exactly text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" shown in:\n" + AppHost.visibleTexts(root));
        }
        view.performClick();
    }

    /** Taps the drawer row labelled with the string id. */
    public static void drawer(Activity activity, int stringId) {
        ListView list = activity.findViewById(R.id.left_drawer);
        int i = drawerRow(activity, stringId);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** The position of the drawer row labelled with the string id. */
    public static int drawerRow(Activity activity, int stringId) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DrawerItem && ((DrawerItem) item).getText() == stringId) {
                return i;
            }
        }
        throw new AssertionError("no drawer row " + activity.getString(stringId));
    }

    /** Taps the item with this title in the shown popup menu (the newest window that has it). */
    @SuppressWarnings("unchecked")
    public static void popupItem(String title) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        Collections.reverse(roots);
        for (View root : roots) {
            ListView list = findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The first shown list in the view's tree. */
    public static ListView findList(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the next screen the activity starts and checks which one it is. */
    public static Intent next(final Activity activity, Class<? extends Activity> expected) throws Exception {
        final Intent[] started = new Intent[1];
        AppHost.waitUntil(expected.getSimpleName(), () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        return started[0];
    }
}
