/*
 * Checks the training statistics reached from the start page's stats card against a local server.
 * A run seeded for today must show in the five summary rows, a row must open a detail screen whose
 * web view loads the matching stats page with the user's token, and the body and health tab must
 * load its own page. A fresh host with one registered account is started for each test.
 */
package com.ixraria.brirelor.ui.statistics;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountSeed;

/** Training statistics, their detail pages and the body and health page. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The last URL the fragment's web view loaded; a fragment that is not a WebViewSupportFragment
     * throws ClassCastException.
     */
    private static String url(Fragment page) {
        return shadowOf(((WebViewSupportFragment) page).getWebView()).getLastLoadedUrl();
    }

    /** This week's run shows in the summary rows; a row and the second tab open their web pages. */
    @Test
    public void statisticsAndDetails() throws Exception {
        // 1800 seconds and 5 km dated today, so the run counts in this week's summary: 1 workout,
        // 30 minutes, 5 km.
        AccountSeed.as(host.server, "anna", "secret1").call("/v2/workout", "object", "{\"type\":\"cardio\",\"activity_id\":\"1\","
                + "\"duration\":1800,\"distance\":\"5\",\"date\":\"" + DateTime.now().toString("yyyy-MM-dd") + "\",\"status\":\"performed\"}");
        final StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        // Waits for the click listener as well as the button, since an earlier click would do
        // nothing.
        AppHost.waitUntil("the stats card", () -> start.findViewById(R.id.openStatsBtn) != null
                && start.findViewById(R.id.openStatsBtn).hasOnClickListeners());
        start.findViewById(R.id.openStatsBtn).performClick();
        final PlaceHolderActivity stats = AppHost.launch(PlaceHolderActivity.class, next(start, PlaceHolderActivity.class)).get();
        final ViewGroup rows = (ViewGroup) stats.findViewById(R.id.container);
        AppHost.waitUntil("the summary rows", () -> rows.getChildCount() == 5);
        String shown = AppHost.visibleTexts(rows);
        // visibleTexts joins label and value with newlines, so each pair must sit in adjacent rows
        // of text.
        assertTrue(shown, shown.contains("Workouts\n1\n") && shown.contains("Time\n30\n") && shown.contains("Distance (km)\n5\n"));

        rows.getChildAt(1).performClick(); // the Time row
        StatisticsWebViewDetailsActivity time = AppHost.launch(StatisticsWebViewDetailsActivity.class,
                next(stats, StatisticsWebViewDetailsActivity.class)).get();
        assertEquals("Time", time.getSupportActionBar().getTitle());
        // The token the app stored at login, which ends both expected page addresses.
        String token = BrireLorService.getGlobal("token");
        assertEquals("https://www.stats-portal.example/resources.php/en/timestats/" + token,
                url(time.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));

        JobViews.tap(stats.getWindow().getDecorView(), stats.getString(R.string.Body_amp_health));
        // Gives the tab switch time to add the health page before the fragments are read.
        AppHost.settle(200);
        Fragment holder = stats.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Takes the second child fragment as the health page, which depends on the order the
        // holder adds its pages.
        Fragment health = holder.getChildFragmentManager().getFragments().get(1);
        assertEquals("https://www.stats-portal.example/resources.php/en/healthstats/" + token, url(health));
    }
}
