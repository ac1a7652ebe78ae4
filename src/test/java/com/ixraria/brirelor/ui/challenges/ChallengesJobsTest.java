package com.ixraria.brirelor.ui.challenges;

import static com.ixraria.brirelor.ui.JobViews.next;
import static com.ixraria.brirelor.ui.JobViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.friends.Screens;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountSeed;

/** Jobs J40-J44: my challenges, finding and creating challenges, a challenge's tabs, joining, leaving, inviting. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesJobsTest {

    private AppHost host;
    private AccountSeed anna, bob;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        host.server.register("bob", "pw", "bob@example.com");
        anna = AccountSeed.as(host.server, "anna", "secret1");
        bob = AccountSeed.as(host.server, "bob", "pw");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The list of the challenges tab ("active" or "passed"). */
    private static ListView tab(PlaceHolderActivity holder, String active) throws Exception {
        final Fragment tabs = holder.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final Fragment[] found = new Fragment[1];
        AppHost.waitUntil(active + " tab", () -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (f != null && f.getView() != null && active.equals(f.getArguments().getString("active"))) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return Screens.list(found[0]);
    }

    /** J40: joined challenges under Active and Finished; a row opens its challenge. */
    @Test
    public void j40MyChallengesActiveAndFinished() throws Exception {
        anna.call("/challenge/join", "challenge_id", "2");
        anna.call("/challenge/join", "challenge_id", "8", "start_date", DateTime.now().minusDays(60).toString("yyyy-MM-dd"));
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        ListView active = tab(holder, "active");
        Model now = Screens.waitRows(active, 1).get(0);
        String row = AppHost.visibleTexts(active.getAdapter().getView(0, null, active));
        assertTrue(row, row.contains("Most minutes this month") && row.contains("of 1 participants") && row.contains("days left"));
        assertEquals("12 workouts in 4 weeks", Screens.waitRows(tab(holder, "passed"), 1).get(0).getString("name"));
        Screens.tapRow(active, now);
        assertEquals("2", next(holder, ChallengeActivity.class).getStringExtra("id"));
    }

    /** J41: the search text finds challenges by name and description; a row opens the challenge. */
    @Test
    public void j41FindChallengesByText() throws Exception {
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        Screens.menu(holder, holder.getString(R.string.challenges_find));
        FindChallengeActivity find = AppHost.launch(FindChallengeActivity.class, next(holder, FindChallengeActivity.class)).get();
        Fragment search = find.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = Screens.list(search);
        Screens.waitRows(list, 8);
        ((TextView) search.getView().findViewById(R.id.searchText)).setText("run");
        tap(search.getView(), "Search");
        List<Model> rows = Screens.waitRows(list, 2);
        assertEquals("Run 50 km in 30 days", rows.get(0).getString("name"));
        assertEquals("Run a half marathon", rows.get(1).getString("name"));
        Screens.tapRow(list, rows.get(1));
        assertEquals("5", next(find, ChallengeActivity.class).getStringExtra("id"));
    }

    /** J42: the create page opens with the user's token and culture; its success address opens the new challenge, its failure address nothing. */
    @Test
    public void j42CreateChallengeOnItsPage() throws Exception {
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        for (String address : new String[]{"http://status_fail", "http://status_ok/?id=4"}) {
            Screens.menu(holder, holder.getString(R.string.challenges_create));
            Intent request = next(holder, AddChallengeWebViewActivity.class);
            AddChallengeWebViewActivity page = AppHost.launch(AddChallengeWebViewActivity.class, request).get();
            WebView web = ((WebViewSupportFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.contains("/en/") && url.endsWith("user=" + BrireLorService.getGlobal("token")));
            shadowOf(web).getWebViewClient().onPageStarted(web, address, null);
            assertTrue(page.isFinishing());
            shadowOf(holder).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        }
        assertEquals("4", next(holder, ChallengeActivity.class).getStringExtra("id"));
        assertNull(shadowOf(holder).getNextStartedActivity());
    }
}
