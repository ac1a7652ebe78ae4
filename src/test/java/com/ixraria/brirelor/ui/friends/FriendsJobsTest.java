package com.ixraria.brirelor.ui.friends;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountSeed;

/** Jobs J33-J39: the friends' stream and toplist, finding friends, profiles, stream items, likes and comments. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    private AppHost host;
    private AccountSeed anna, bob;
    private final String today = DateTime.now().toString("yyyy-MM-dd");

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

    private void befriend() throws Exception {
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        anna.call("/friend/sendFriendRequest", "user_id", bob.userId);
    }

    private String workout(AccountSeed who, String activityId, int minutes) throws Exception {
        return who.call("/v2/workout", "object", "{\"type\":\"cardio\",\"activity_id\":\"" + activityId
                + "\",\"duration\":" + minutes * 60 + ",\"date\":\"" + today + "\",\"status\":\"performed\"}").getString("id");
    }

    private Fragment page(PlaceHolderActivity holder, Class<? extends Fragment> type) throws Exception {
        Fragment tabs = holder.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return Screens.fragment(tabs.getChildFragmentManager(), type);
    }

    /** J33: 20 stream items a page; scrolled to the end the next page follows; a tap opens the item. */
    @Test
    public void j33StreamPagesAndOpensItems() throws Exception {
        befriend();
        String first = workout(bob, "1", 1);
        for (int i = 2; i <= 25; i++) {
            workout(bob, "2", i);
        }
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        FriendsEndlessListFragment stream = (FriendsEndlessListFragment) page(holder, FriendsEndlessListFragment.class);
        ListView list = Screens.list(stream);
        List<Model> rows = Screens.waitRows(list, 20);
        assertEquals("workout", rows.get(0).getString("type"));
        list.setSelection(list.getCount() - 1);
        AppHost.settle(100);
        stream.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        rows = Screens.waitRows(list, 26);
        assertEquals(first, rows.get(24).getModel("object").getString("id"));
        Screens.tapRow(list, rows.get(24));
        assertEquals(first, next(holder, NotationDetailsActivity.class).getStringExtra("id"));
        assertEquals("friend", rows.get(25).getString("type"));
        Screens.tapRow(list, rows.get(25));
        assertEquals(bob.userId, next(holder, ProfileActivity.class).getStringExtra("id"));
    }
}
