/*
 * Checks, under Robolectric against a local server, that the notifications screen opened from the
 * start page's drawer lists each kind of notification, and that tapping a row starts the matching
 * screen with the right target. It also checks that unread counts show as drawer badges and a red
 * action-bar icon, and that reading the list clears them. setUp starts a fresh host for each test,
 * registers two accounts and logs both in through AccountSeed so the server can be seeded over its
 * API. Each test seeds everything first and then logs the app in, so the screens show only what
 * was seeded.
 */
package com.ixraria.brirelor.ui.notifications;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.coaches.NewCoachActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.friends.StreamItemDetailsActivity;
import com.ixraria.brirelor.ui.messaging.Lists;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountSeed;

/** The notifications list opening each kind of target, the unread badges and icon. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest {

    private AppHost host;
    /**
     * API client logged in as the account the app later uses; its userId is the expected target of
     * the friend-request row.
     */
    private AccountSeed anna;
    /**
     * API client for the second account, which sends the comments, invitation, friend request,
     * like and messages that become the first account's notifications.
     */
    private AccountSeed bob;

    @Before
    public void setUp() throws Exception {
        // The host must be started before registering, because the server is reached through it.
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        host.server.register("bob", "pw", "bob@example.com");
        // AccountSeed.as logs in through /auth/requiretoken and keeps the token for every later
        // call.
        anna = AccountSeed.as(host.server, "anna", "secret1");
        bob = AccountSeed.as(host.server, "bob", "pw");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Taps the drawer row whose label has the string id `row`, then launches PlaceHolderActivity
     * with the intent that `next` takes from the start page, so the caller gets the screen the
     * drawer opened.
     */
    private PlaceHolderActivity openFromDrawer(StartPageActivity start, int row) throws Exception {
        JobViews.drawer(start, row);
        return AppHost.launch(PlaceHolderActivity.class, next(start, PlaceHolderActivity.class)).get();
    }

    /** Every kind of notification shows with its sender and opens its own screen. */
    @Test
    public void notificationsOpenTheirTargets() throws Exception {
        // Seeds a performed cardio workout; its id is the expected "id" extra of the first row.
        String workout = anna.call("/v2/workout", "object", "{\"type\":\"cardio\",\"activity_id\":\"1\",\"duration\":1800,"
                + "\"date\":\"2026-01-05\",\"status\":\"performed\"}").getString("id");
        bob.call("/diary/saveWorkoutComment", "workout_id", workout, "comment", "Nice");
        // An image notation with an empty image list; only its id matters, as the target of the
        // second row.
        String image = anna.call("/diary/saveImageNotation", "date", "2026-01-05", "description", "Finish line", "images", "[]").getString("id");
        bob.call("/diary/saveImageNotationComment", "image_id", image, "comment", "Great");
        // Invites the first account to challenge 2, which is why "2" is the expected id of the
        // invitation row.
        bob.call("/challenge/sendInvitation", "challenge_id", "2", "user_ids", "[\"" + anna.userId + "\"]");
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        // Joining the challenge puts a "join_" item in the first account's own stream, which the
        // like below needs as its target.
        anna.call("/challenge/join", "challenge_id", "2");
        // Keeps the id of the last stream item whose type starts with "join_" among the first 20;
        // it stays null if none is returned.
        String joined = null;
        JSONArray items = anna.call("/v2/streamitem", "limit", "20", "user_items", "true").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            joined = item.getString("type").startsWith("join_") ? item.getString("id") : joined;
        }
        bob.call("/stream/togglePepp", "streamitem_id", joined, "pepp", "true");

        // The app is logged in only after all seeding, so the list loads every notification on its
        // first fetch.
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        final PlaceHolderActivity list = openFromDrawer(start, R.string.Notifications);
        final ListView rows = (ListView) list.findViewById(R.id.listView);
        // seven notifications, a banner after six rows, the paging footer
        AppHost.waitUntil("the notifications", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 9);
        // texts, screens and ids are parallel: row i is found by texts[i], must start screens[i]
        // and must carry ids[i] as its "id" extra.
        String[] texts = {"bob commented on your workout", "bob commented on your image", "invited you to the challenge",
                "bob wants to be your friend", "bob likes your post", "Your coach has a new instruction"};
        Class<?>[] screens = {NotationDetailsActivity.class, NotationDetailsActivity.class, ChallengeActivity.class,
                ProfileActivity.class, StreamItemDetailsActivity.class, NewCoachActivity.class};
        // null marks the coach row, which carries no string id and is checked by its int "coach"
        // extra instead.
        String[] ids = {workout, image, "2", bob.userId, joined, null};
        for (int i = 0; i < texts.length; i++) {
            Lists.tapRow(rows, texts[i]);
            @SuppressWarnings("unchecked")
            android.content.Intent opened = next(list, (Class<? extends Activity>) screens[i]);
            if (ids[i] != null) {
                assertEquals(texts[i], ids[i], opened.getStringExtra("id"));
            } else {
                // The default of -1 makes a missing "coach" extra fail rather than pass as 0.
                assertEquals(0, opened.getIntExtra("coach", -1));
            }
        }
    }

    /**
     * Builds the drawer row fresh from the adapter at the position of the row labelled `row` and
     * reads its notifications counter; a hidden counter returns "", which the tests treat as no
     * badge.
     */
    private static String badge(StartPageActivity start, int row) {
        ListView drawer = (ListView) start.findViewById(R.id.left_drawer);
        TextView count = drawer.getAdapter().getView(JobViews.drawerRow(start, row), null, drawer).findViewById(R.id.notifications);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The action bar's icon as the app set it, by its resource id. */
    private static int actionBarIcon(StartPageActivity start) throws Exception {
        // Reads the private mDecorToolbar and mIcon fields by reflection and returns the resource
        // id the icon drawable was created from, or 0 when there is no icon; a missing field
        // throws NoSuchFieldException.
        Object bar = start.getSupportActionBar();
        Field toolbar = bar.getClass().getDeclaredField("mDecorToolbar");
        toolbar.setAccessible(true);
        Object wrapper = toolbar.get(bar);
        Field icon = wrapper.getClass().getDeclaredField("mIcon");
        icon.setAccessible(true);
        return icon.get(wrapper) == null ? 0 : shadowOf((Drawable) icon.get(wrapper)).getCreatedFromResId();
    }

    /** Unread messages and notifications show as drawer badges and a red icon; reading the list clears them. */
    @Test
    public void unreadCountersOnDrawerAndActionBar() throws Exception {
        // Two messages from the second account: the Messages badge expects "2" and they add 2 to
        // the Notifications count of 4.
        bob.call("/privatemessages/send", "user_id", anna.userId, "subject", "", "message", "Hi");
        bob.call("/privatemessages/send", "user_id", anna.userId, "subject", "", "message", "Run?");
        final StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        System.gc(); // as the device may at any time: the icon's preference listener must outlive it
        // two of bob's messages, each also a notification, and the coach program's two instructions
        AppHost.waitUntil("the badges", () -> "2".equals(badge(start, R.string.Messages)) && "4".equals(badge(start, R.string.Notifications)));
        AppHost.waitUntil("the red icon", () -> actionBarIcon(start) == R.drawable.ic_ab_icon_not_red);

        // Opening the list is what marks the notifications read.
        final PlaceHolderActivity list = openFromDrawer(start, R.string.Notifications);
        AppHost.waitUntil("the notifications read", () -> "".equals(badge(start, R.string.Notifications)));
        AppHost.waitUntil("the plain icon", () -> actionBarIcon(start) == R.drawable.ic_ab_icon);
        // Reading the notifications leaves the Messages badge at "2", even though those messages
        // also appeared as notifications.
        assertEquals("2", badge(start, R.string.Messages));
    }
}
