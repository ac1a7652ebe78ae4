package com.ixraria.brirelor.ui.diary.details;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.pager.day.DayPageFragment;
import com.ixraria.brirelor.ui.JobViews;

import org.joda.time.DateTime;

/** The way a user walks to a notation for the details jobs: log in, open the diary, tap a row of a day. */
final class DiaryPath {

    private DiaryPath() {
    }

    /** Logs in through the login screen and opens the diary from the start page. */
    static DiaryActivity diary(String user, String password) throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn(user, password)).get();
        start.findViewById(R.id.openDiaryButton).performClick();
        return AppHost.launch(DiaryActivity.class, JobViews.next(start, DiaryActivity.class)).get();
    }

    /**
     * Swipes the day pager days pages on (from a diary opened on today: to today+days) and returns that day's list
     * once its notations have loaded into it.
     */
    static ListView day(DiaryActivity diary, int days) throws Exception {
        Fragment pages = diary.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager pager = pages.getView().findViewById(R.id.dayPager);
        pager.setCurrentItem(pager.getCurrentItem() + days);
        String date = DateTime.now().plusDays(days).toString("yyyy-MM-dd");
        ListView[] list = new ListView[1];
        AppHost.waitUntil("the diary of " + date, () -> {
            for (Fragment f : pages.getChildFragmentManager().getFragments()) {
                if (f instanceof DayPageFragment && f.getView() != null
                        && new DateTime(f.getArguments().getLong("timestamp")).toString("yyyy-MM-dd").equals(date)) {
                    list[0] = f.getView().findViewById(R.id.diaryListView);
                }
            }
            return list[0] != null && list[0].getVisibility() == View.VISIBLE && list[0].getCount() > 0;
        });
        return list[0];
    }

    /** Taps the row whose notation has value under key and returns the row's notation. */
    static Model tap(final ListView list, String key, String value) throws Exception {
        int[] at = {-1};
        AppHost.waitUntil("a row with " + key + " " + value, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (value.equals(((Model) list.getItemAtPosition(i)).getString(key))) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        return (Model) list.getItemAtPosition(at[0]);
    }

    /** Waits for the screen the activity opened and runs it. */
    static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        return AppHost.launch(screen, JobViews.next(from, screen)).get();
    }
}
