package com.ixraria.brirelor.ui.friends;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenu;

/** What a user does on the social screens: open them from the drawer, read and tap list rows and menu items. */
public final class Screens {

    private Screens() {
    }

    /** Logs in through the login screen and opens the drawer row's screen from the start page. */
    public static PlaceHolderActivity open(String user, String password, int drawerRow) throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn(user, password)).get();
        JobViews.drawer(start, drawerRow);
        return AppHost.launch(PlaceHolderActivity.class, JobViews.next(start, PlaceHolderActivity.class)).get();
    }

    /** Waits for the fragment of that type among the ones the manager holds (pages of a pager). */
    public static <T extends Fragment> T fragment(final FragmentManager fm, final Class<T> type) throws Exception {
        final List<T> found = new ArrayList<>();
        AppHost.waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found.add(type.cast(f));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    public static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.listView);
    }

    /** The models the list shows (banner and footer rows left out). */
    public static List<Model> rows(ListView list) {
        List<Model> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Model) {
                out.add((Model) adapter.getItem(i));
            }
        }
        return out;
    }

    /** Waits until the list shows count models. */
    public static List<Model> waitRows(final ListView list, final int count) throws Exception {
        AppHost.waitUntil(count + " rows", () -> rows(list).size() == count);
        return rows(list);
    }

    public static void tapRow(ListView list, Model row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** The options menu as the activity's window builds it now. */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps the options menu item with this title (it must be in the menu). */
    public static void menu(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
