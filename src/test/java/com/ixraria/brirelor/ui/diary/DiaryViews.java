/*
 * Wraps user actions on the diary screens for the diary tests: logging in and opening the diary
 * from the drawer, reading what the server holds, finding the day page the pager shows, and
 * tapping, long-pressing or pulling views located by their text. Lookups that find nothing throw
 * an AssertionError listing the visible texts, so a failing test shows what was on screen. Several
 * helpers first wait or let pending UI work run, so views are searched only after they exist.
 */
package com.ixraria.brirelor.ui.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.pager.OneDayFragment;
import com.ixraria.brirelor.ui.diary.pager.day.DayPageFragment;

import org.json.JSONArray;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.AccountSeed;

/** What a user does on the diary screens, for the diary job tests. */
final class DiaryViews {

    private DiaryViews() {
    }

    /** Logs in, opens the diary from the drawer and returns it. */
    static DiaryActivity openDiary(String user, String pw) throws Exception {
        return diary(user, pw).get();
    }

    /**
     * Returns the controller rather than the activity, so tests can pause, resume or recreate the
     * diary.
     */
    static ActivityController<DiaryActivity> diary(String user, String pw) throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn(user, pw)).get();
        JobViews.drawer(start, R.string.Diary);
        return AppHost.launch(DiaryActivity.class, JobViews.next(start, DiaryActivity.class));
    }

    /** What the server holds of the user's notations of the type on the date. */
    static JSONArray held(AccountSeed user, String type, String date) throws Exception {
        // Reads one day of one type, with planned notations left out and at most ten results.
        return user.call("/v2/diarynotation", "offset", "0", "limit", "10", "min_date", date, "max_date", date,
                "types", type, "planned_notations", "false").getJSONArray("diarynotations");
    }

    /** From the diary's add dialog to the activity picker, with the list loaded. */
    static AddWorkoutActivity picker(DiaryActivity diary) throws Exception {
        shadowOf(diary).clickMenuItem(R.id.action_add_new);
        ShadowDialog.getLatestDialog().findViewById(R.id.workout).performClick();
        return loadedPicker(JobViews.next(diary, AddWorkoutActivity.class));
    }

    static AddWorkoutActivity loadedPicker(Intent intent) throws Exception {
        final AddWorkoutActivity add = AppHost.launch(AddWorkoutActivity.class, intent).get();
        // Waits for a list with at least one row, since the picker's list fills only once loaded.
        AppHost.waitUntil("the activity list", () -> JobViews.findList(add.getWindow().getDecorView()) != null
                && JobViews.findList(add.getWindow().getDecorView()).getCount() > 0);
        return add;
    }

    /** Searches the picker and taps the activity. */
    static void pick(Activity add, String search, String activity) {
        type(add, R.id.searchText, search);
        tapRow(add.getWindow().getDecorView(), activity);
    }

    static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        return AppHost.launch(type, JobViews.next(from, type)).get();
    }

    static void waitLoaded(final Activity editor) throws Exception {
        // An editor counts as loaded once its content is visible and its time field exists.
        AppHost.waitUntil("the editor", () -> editor.findViewById(R.id.content).getVisibility() == View.VISIBLE
                && editor.findViewById(R.id.timeTextView) != null);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String shown(Activity activity) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The page of the day the diary shows now. */
    static View day(FragmentActivity diary) {
        // The pager keeps neighbouring day pages alive as child fragments, so the page whose
        // position equals the pager's current item is the one chosen.
        OneDayFragment days = (OneDayFragment) diary.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int current = ((ViewPager) days.getView().findViewById(R.id.dayPager)).getCurrentItem();
        for (Fragment f : days.getChildFragmentManager().getFragments()) {
            if (f instanceof DayPageFragment && ((DayPageFragment) f).getPosition() == current) {
                return f.getView();
            }
        }
        throw new AssertionError("no day page shown");
    }

    /** The texts of the day, every row of its list as the user scrolls to it. */
    static String dayTexts(FragmentActivity diary) {
        View day = day(diary);
        ListView list = JobViews.findList(day);
        StringBuilder out = new StringBuilder(AppHost.visibleTexts(day));
        // Each adapter row is rendered fresh with getView, so rows scrolled off screen are read
        // too; with no list, only the page's own texts are returned.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            out.append(AppHost.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    static void waitDayShows(final FragmentActivity diary, final String text) throws Exception {
        try {
            AppHost.waitUntil("\"" + text + "\" on the day", () -> dayTexts(diary).contains(text));
        } catch (AssertionError e) {
            // Rethrows with the day's texts appended, so a failure shows what the day held.
            throw new AssertionError(e.getMessage() + " in:\n" + dayTexts(diary));
        }
    }

    /** Taps the nearest clickable view holding the text. */
    static void tapUp(View root, String text) {
        View v = JobViews.withText(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in:\n" + AppHost.visibleTexts(root));
        }
        // Climbs to the first ancestor that is clickable or has a listener; if none is, the climb
        // stops at the topmost view, which is clicked.
        while (!v.hasOnClickListeners() && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Taps the row of the list under root that shows the text. */
    static void tapRow(View root, String text) {
        View row = row(root, text);
        ListView list = (ListView) row.getParent();
        // Passes the row's adapter position and id, so the list's item click listener sees the
        // same values as for a real tap.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** Long-presses the row of the list under root that shows the text (its context menu opens). */
    static void pressRow(View root, String text) {
        View row = row(root, text);
        ((ListView) row.getParent()).showContextMenuForChild(row);
    }

    private static View row(View root, String text) {
        JobViews.animate();
        ListView list = JobViews.findList(root);
        // Scrolls to each matching adapter row so it gets laid out as a child; with several
        // matches the last one is scrolled to.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (JobViews.withText(list.getAdapter().getView(i, null, list), text) != null) {
                list.setSelection(i); // scrolled to it
                JobViews.animate();
            }
        }
        // Only laid-out children can be returned, so the search repeats over them after the
        // scroll.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (JobViews.withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\" in:\n" + AppHost.visibleTexts(root));
    }

    /** A finger pulling the view down from its top. */
    static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float to = view.getHeight() * 0.8f;
        // Down 5 px below the top, five moves 20 ms apart down to 80% of the height, then up at
        // 200 ms: for a 1000 px view the moves land at 165, 325, 485, 645 and 805.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 5 + to * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** Turns the network off, or on again with the broadcast Android sends. */
    static void network(boolean on) {
        Context c = AppHost.context();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Off leaves no active network; on installs a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
        // Sent in both directions, so the app's receivers learn of the change either way.
        c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
