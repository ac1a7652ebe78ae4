/*
 * Robolectric tests that drive the friends screens against the server that AppHost starts for each
 * test. setUp registers anna and bob, and AccountSeed sessions for both let a test seed
 * friendships, workouts, challenges, likes and comments through direct server calls. Each test
 * then logs anna into the app, opens a screen through the Screens helpers and checks its rows,
 * visible texts and the intents its taps produce. Where a test goes on to a new screen, it
 * launches the intent taken with next by hand through AppHost.launch. Finally it reads the server
 * back through the same sessions.
 */
package com.ixraria.brirelor.ui.friends;

import static com.ixraria.brirelor.ui.JobViews.next;
import static com.ixraria.brirelor.ui.JobViews.tap;
import static com.ixraria.brirelor.ui.JobViews.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.challenges.FindFriendActivity;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** The friends' stream and toplist, finding friends, profiles, stream items, likes and comments. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * A new host is started in setUp and stopped in tearDown, so each test begins with only the
     * two registered accounts.
     */
    private AppHost host;
    /**
     * Sessions that call server endpoints directly, bypassing the UI; anna is also the account
     * that logs into the app in every test.
     */
    private AccountSeed anna, bob;
    /**
     * Computed once per test instance in year-month-day form, so workouts and diary notations
     * seeded by the tests land on the current day.
     */
    private final String today = DateTime.now().toString("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception {
        // Both accounts must be registered before AccountSeed.as opens sessions with the same
        // passwords.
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

    /**
     * Sends a friend request each way. The tests count the pair as friends afterwards, and the
     * stream gains a friendship item that sits below anything seeded later.
     */
    private void befriend() throws Exception {
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        anna.call("/friend/sendFriendRequest", "user_id", bob.userId);
    }

    /**
     * Builds the workout JSON by string concatenation, so activityId must need no escaping. The
     * duration is sent in seconds (30 minutes becomes 1800). Returns the id of the stored workout.
     */
    private String workout(AccountSeed who, String activityId, int minutes) throws Exception {
        return who.call("/v2/workout", "object", "{\"type\":\"cardio\",\"activity_id\":\"" + activityId
                + "\",\"duration\":" + minutes * 60 + ",\"date\":\"" + today + "\",\"status\":\"performed\"}").getString("id");
    }

    /**
     * The activity's container holds a tab fragment, and its pages live in that fragment's child
     * manager, so the lookup goes through getChildFragmentManager; Screens.fragment waits until
     * the page has a view.
     */
    private Fragment page(PlaceHolderActivity holder, Class<? extends Fragment> type) throws Exception {
        Fragment tabs = holder.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return Screens.fragment(tabs.getChildFragmentManager(), type);
    }

    /** 20 stream items a page; scrolled to the end the next page follows; a tap opens the item. */
    @Test
    public void streamPagesAndOpensItems() throws Exception {
        // The friendship is made before any workout, so its stream item is the oldest row.
        befriend();
        // The first workout is the oldest of the 25, so in the newest-first stream it ends up
        // after the other 24.
        String first = workout(bob, "1", 1);
        // Runs from 2 to 25 and adds 24 more workouts, one of i minutes each.
        for (int i = 2; i <= 25; i++) {
            workout(bob, "2", i);
        }
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        FriendsEndlessListFragment stream = (FriendsEndlessListFragment) page(holder, FriendsEndlessListFragment.class);
        final ListView list = Screens.list(stream);
        // the server gives 20 a page; a list short enough on screen asks for the next page by itself
        AppHost.waitUntil("the first page", () -> Screens.rows(list).size() >= 20);
        // Selecting the last row does not by itself report a scroll state, so the fragment's
        // listener is called directly with the idle state after settling; that call is what
        // fetches the page after the first 20.
        list.setSelection(list.getCount() - 1);
        AppHost.settle(100);
        stream.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 26 rows: 25 workouts plus the friendship item; 20 come from the first page and 6 from
        // the second.
        List<Model> rows = Screens.waitRows(list, 26);
        // Index 24 is the oldest workout and index 25 the friendship item, since the friendship
        // item predates every workout.
        assertEquals(first, rows.get(24).getModel("object").getString("id"));
        Screens.tapRow(list, rows.get(24));
        // A workout row opens the notation details with the nested object's id, while the
        // friendship row below opens bob's profile.
        assertEquals(first, next(holder, NotationDetailsActivity.class).getStringExtra("id"));
        assertEquals("friend", rows.get(25).getString("type"));
        Screens.tapRow(list, rows.get(25));
        assertEquals(bob.userId, next(holder, ProfileActivity.class).getStringExtra("id"));
    }

    /** Friends and the user ranked by this week's minutes; a row opens that user's profile. */
    @Test
    public void toplistRanksAndOpensProfile() throws Exception {
        befriend();
        // Anna logs 10 minutes and bob 30, so bob must rank first and anna second.
        workout(anna, "1", 10);
        workout(bob, "1", 30);
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        ListView list = Screens.list(page(holder, FriendsToplistFragmentEndless.class));
        List<Model> rows = Screens.waitRows(list, 2);
        // A fresh row view for position 0 is built and its texts are read. Matching "bob\n" rather
        // than "bob" keeps the name a text of its own, and the message of the assertion shows
        // everything the row displayed.
        String first = AppHost.visibleTexts(list.getAdapter().getView(0, null, list));
        assertTrue(first, first.contains("bob\n") && first.contains("30") && first.contains("min") && first.contains("#1"));
        assertEquals("anna", rows.get(1).getString("username"));
        Screens.tapRow(list, rows.get(0));
        assertEquals(bob.userId, next(holder, ProfileActivity.class).getStringExtra("id"));
    }

    /** An empty search is answered by the app itself; a name finds the user; the Facebook tab lists the others with Facebook connected. */
    @Test
    public void findFriendsByNameAndOnFacebook() throws Exception {
        // Dora is registered but never connected to Facebook, so she must be missing from the
        // Facebook tab.
        host.server.register("carl", "pw", "carl@example.com");
        host.server.register("dora", "pw", "dora@example.com");
        for (String user : new String[]{"anna", "bob", "carl"}) {
            host.server.connect(user, "facebook");
        }
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        Screens.menu(holder, holder.getString(R.string.friends_find));
        FindFriendActivity find = AppHost.launch(FindFriendActivity.class, next(holder, FindFriendActivity.class)).get();
        Fragment byName = Screens.fragment(find.getSupportFragmentManager(), FindFriendActivity.FindFriendFragmentEndless.class);
        // The empty search's result shows as the empty view becoming visible, with no toast
        // raised.
        final View empty = byName.getView().findViewById(R.id.emptyList);
        AppHost.waitUntil("the empty search's answer", () -> empty.getVisibility() == View.VISIBLE);
        assertNull(ShadowToast.getLatestToast());

        ((TextView) byName.getView().findViewById(R.id.searchText)).setText("CAR");
        tap(byName.getView(), "Search");
        ListView names = Screens.list(byName);
        Model carl = Screens.waitRows(names, 1).get(0);
        assertEquals("carl", carl.getString("username"));
        Fragment facebook = Screens.fragment(find.getSupportFragmentManager(), FindFriendActivity.FindFacebookFriendFragmentEndless.class);
        ListView contacts = Screens.list(facebook);
        // Exactly two rows: anna herself and dora, who has no connection, are left out, and bob
        // comes before carl.
        List<Model> rows = Screens.waitRows(contacts, 2);
        assertEquals("bob", rows.get(0).getString("username"));
        assertEquals("carl", rows.get(1).getString("username"));
        // Each tap is checked right after it is made, first from the Facebook tab and then from
        // the name results still held in names.
        Screens.tapRow(contacts, rows.get(0));
        assertEquals(bob.userId, next(find, ProfileActivity.class).getStringExtra("id"));
        Screens.tapRow(names, carl);
        assertEquals(carl.getString("id"), next(find, ProfileActivity.class).getStringExtra("id"));
    }

    /**
     * Polls because the screens fill their views only after server answers arrive; withText
     * returns null until a view under root shows the text.
     */
    private static void waitShown(final View root, final String text) throws Exception {
        AppHost.waitUntil(text, () -> withText(root, text) != null);
    }

    /** The own profile has no friendship controls; another's goes through every state with its buttons. */
    @Test
    public void profileFriendshipStates() throws Exception {
        final StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        // Waiting for the greeting makes sure the start page has loaded the user before the
        // profile image is tapped.
        waitShown(start.getWindow().getDecorView(), "Welcome anna");
        start.findViewById(R.id.profileImage).performClick();
        ProfileActivity own = AppHost.launch(ProfileActivity.class, next(start, ProfileActivity.class)).get();
        waitShown(own.getWindow().getDecorView(), "anna");
        // The friendship header is hidden on anna's own profile.
        assertEquals(View.GONE, own.findViewById(R.id.friendHeader).getVisibility());

        // Bob's profile is opened straight from an intent carrying his id, with no tap involved.
        ProfileActivity profile = AppHost.launch(ProfileActivity.class,
                new Intent(start, ProfileActivity.class).putExtra("id", bob.userId)).get();
        View root = profile.getWindow().getDecorView();
        // Walks the states in order: none, then request sent, reminder, withdrawn and back to
        // none, then bob's request denied, bob's request accepted, and the friend removed.
        waitShown(root, "Become friends");
        tap(root, "Become friends");
        waitShown(root, "Friend request sent");
        tap(root, "Send reminder");
        // The reminder shows up only among bob's notifications, so his list is polled until the
        // text arrives.
        AppHost.waitUntil("the reminder", () -> bob.call("/notification/getList").toString().contains("reminds you"));
        tap(root, "Withdraw request");
        waitShown(root, "Become friends");
        // Confirms on the server, not only on the screen, that the withdrawal left no friendship.
        assertEquals("none", anna.call("/user/getProfile", "user_id", bob.userId).getJSONObject("user").getString("friendship"));

        // Bob's request is made on the server, so the open screen learns of it only after Refresh
        // from the options menu.
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        Screens.menu(profile, "Refresh");
        waitShown(root, "Wants to be your friend");
        tap(root, "Deny");
        waitShown(root, "Become friends");
        // A second request after the denial lets the accept path run on the same screen.
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        Screens.menu(profile, "Refresh");
        waitShown(root, "Accept");
        tap(root, "Accept");
        waitShown(root, "You and bob are friends");
        Screens.menu(profile, "Remove friend");
        waitShown(root, "Become friends");
        assertEquals("none", anna.call("/user/getProfile", "user_id", bob.userId).getJSONObject("user").getString("friendship"));
    }

    /** Logs in, opens the stream and waits for bob's challenge item. */
    private Model bobsChallenge(PlaceHolderActivity[] holder, ListView[] list) throws Exception {
        holder[0] = Screens.open("anna", "secret1", R.string.Friends);
        list[0] = Screens.list(page(holder[0], FriendsEndlessListFragment.class));
        final Model[] found = new Model[1];
        AppHost.waitUntil("bob's challenge", () -> {
            for (Model row : Screens.rows(list[0])) {
                found[0] = "join_challenge".equals(row.getString("type")) ? row : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    private StreamItemDetailsActivity bobsChallengeItem() throws Exception {
        PlaceHolderActivity[] holder = new PlaceHolderActivity[1];
        ListView[] list = new ListView[1];
        // Taps bob's challenge row and checks that the details intent carries that row's id before
        // launching it.
        Model row = bobsChallenge(holder, list);
        Screens.tapRow(list[0], row);
        Intent details = next(holder[0], StreamItemDetailsActivity.class);
        assertEquals(row.getString("id"), details.getStringExtra("id"));
        return AppHost.launch(StreamItemDetailsActivity.class, details).get();
    }

    /**
     * Reads the stream item back from the server through bob's session; the tests use it for
     * counts of likes and comments.
     */
    private JSONObject item(String id) throws Exception {
        return bob.call("/stream/getItem", "streamitem_id", id).getJSONObject("object");
    }

    /** A challenge event shows who, what, its comments and likes; the challenge box opens the challenge. */
    @Test
    public void streamItemWithCommentsAndLikes() throws Exception {
        befriend();
        // Joining challenge 2 creates the join_challenge stream item the helpers look for.
        bob.call("/challenge/join", "challenge_id", "2");
        host.server.register("carl", "pw", "carl@example.com");
        AccountSeed carl = AccountSeed.as(host.server, "carl", "pw");
        // Carl becomes friends with bob only, so he reaches the item through bob and not as anna's
        // friend.
        carl.call("/friend/sendFriendRequest", "user_id", bob.userId);
        bob.call("/friend/sendFriendRequest", "user_id", carl.userId);
        // The item id is fetched through anna's stream, filtered to one join_challenge item, so
        // carl can comment on and like it before the app opens.
        String id = anna.call("/v2/streamitem", "limit", "1", "types", "join_challenge").getJSONArray("items").getJSONObject(0).getString("id");
        carl.call("/stream/saveComment", "streamitem_id", id, "comment", "Count me in");
        carl.call("/stream/togglePepp", "streamitem_id", id, "pepp", "true");

        StreamItemDetailsActivity details = bobsChallengeItem();
        View root = details.getWindow().getDecorView();
        // This text belongs to challenge 2 and appears once the item's details have loaded.
        waitShown(root, "Most minutes this month");
        String shown = AppHost.visibleTexts(root);
        for (String text : new String[]{"bob", "Accepted a challenge", "Count me in", "carl"}) {
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
        details.findViewById(R.id.challengeBox).performClick();
        // The challenge box opens ChallengeActivity with the joined challenge's id, "2".
        assertEquals("2", next(details, ChallengeActivity.class).getStringExtra("id"));
    }

    /** The like button in the stream counts the like and the server holds it; the details screen takes it back. */
    @Test
    public void likeStreamItem() throws Exception {
        befriend();
        bob.call("/challenge/join", "challenge_id", "2");
        PlaceHolderActivity[] holder = new PlaceHolderActivity[1];
        ListView[] list = new ListView[1];
        final Model row = bobsChallenge(holder, list);
        // Position 0 is bob's challenge item, which is newer than the friendship item. The like is
        // given on a fresh row view for that position.
        list[0].getAdapter().getView(0, null, list[0]).findViewById(R.id.peppButton).performClick();
        // Both the model's pepp_count, updated in place, and a freshly built row showing "1" must
        // change.
        AppHost.waitUntil("the like counted", () -> row.getModel("object").getInt("pepp_count", 0) == 1
                && withText(list[0].getAdapter().getView(0, null, list[0]), "1") != null);
        assertEquals(1, item(row.getString("id")).getJSONArray("pepps").length());

        StreamItemDetailsActivity details = AppHost.launch(StreamItemDetailsActivity.class,
                new Intent(holder[0], StreamItemDetailsActivity.class).putExtra("id", row.getString("id"))).get();
        View root = details.getWindow().getDecorView();
        waitShown(root, "Most minutes this month");
        details.findViewById(R.id.peppButton).performClick();
        // Tapping again on the details screen removes the like, and the server's list of pepps
        // drops back to zero.
        AppHost.waitUntil("the like taken back", () -> item(row.getString("id")).getJSONArray("pepps").length() == 0);
    }

    /** A comment sent from the stream item reaches the server and shows after the reload. */
    @Test
    public void commentStreamItem() throws Exception {
        befriend();
        bob.call("/challenge/join", "challenge_id", "2");
        StreamItemDetailsActivity details = bobsChallengeItem();
        View root = details.getWindow().getDecorView();
        waitShown(root, "Most minutes this month");
        final TextView input = (TextView) details.findViewById(R.id.inputComment);
        input.setText("Good luck!");
        details.findViewById(R.id.sendButton).performClick();
        // The cleared input shows that the send went through before the reloaded comment is
        // awaited.
        AppHost.waitUntil("the input cleared", () -> input.getText().length() == 0);
        waitShown(root, "Good luck!");
        String id = details.getIntent().getStringExtra("id");
        // Index 0 works because this is the item's only comment.
        assertEquals("Good luck!", item(id).getJSONArray("comments").getJSONObject(0).getString("comment"));
    }

    /** Own items have no like button (stream and details); a liked item is unliked from the stream; an empty comment is refused. */
    @Test
    public void likeAndCommentRules() throws Exception {
        befriend();
        anna.call("/challenge/join", "challenge_id", "2");
        bob.call("/challenge/join", "challenge_id", "2");
        // Bob joined after anna, so the newest item in anna's stream is his. Anna likes it on the
        // server before the app opens.
        String bobs = anna.call("/v2/streamitem", "limit", "1").getJSONArray("items").getJSONObject(0).getString("id");
        anna.call("/stream/togglePepp", "streamitem_id", bobs, "pepp", "true");
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        ListView list = Screens.list(page(holder, FriendsEndlessListFragment.class));
        // Three rows: bob's join at 0, anna's own join at 1 and the friendship item at 2.
        final List<Model> rows = Screens.waitRows(list, 3);
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.peppButton).getVisibility());
        list.getAdapter().getView(0, null, list).findViewById(R.id.peppButton).performClick();
        // A default of -1 keeps a missing count from passing as zero. The tap on the already liked
        // row takes the like back.
        AppHost.waitUntil("the like taken back", () -> rows.get(0).getModel("object").getInt("pepp_count", -1) == 0);
        assertEquals(0, item(bobs).getJSONArray("pepps").length());

        StreamItemDetailsActivity own = AppHost.launch(StreamItemDetailsActivity.class,
                new Intent(holder, StreamItemDetailsActivity.class).putExtra("id", rows.get(1).getString("id"))).get();
        waitShown(own.getWindow().getDecorView(), "Most minutes this month");
        assertEquals(View.GONE, own.findViewById(R.id.peppButton).getVisibility());
        // Sending with an empty input only shows the toast. After settling, the server still holds
        // no comment on anna's own item.
        own.findViewById(R.id.sendButton).performClick();
        assertEquals("Please enter a comment first", ShadowToast.getTextOfLatestToast());
        AppHost.settle(300);
        assertEquals(0, item(rows.get(1).getString("id")).getJSONArray("comments").length());
    }

    /** A row view recycled from one's own image without a photo shows a friend's photo and like button. */
    @Test
    public void recycledImageRowShowsPhotoAndLike() throws Exception {
        befriend();
        // Bob's notation carries an image and anna's has none. Anna's is newer and comes first,
        // ahead of bob's and the friendship item.
        bob.call("/diary/saveImageNotation", "date", today, "description", "Finish line", "images", "[{\"base64_string\":"
                + "\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\"}]");
        anna.call("/diary/saveImageNotation", "date", today, "description", "New shoes");
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        ListView list = Screens.list(page(holder, FriendsEndlessListFragment.class));
        List<Model> rows = Screens.waitRows(list, 3);
        assertEquals("New shoes", rows.get(0).getModel("object").getString("description"));
        View own = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, own.findViewById(R.id.imageView).getVisibility());
        // Anna's row view, with its image hidden, is passed as the convertView for bob's row,
        // which must show the image and the like button again.
        View bobs = list.getAdapter().getView(1, own, list);
        assertEquals(View.VISIBLE, bobs.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, bobs.findViewById(R.id.peppButton).getVisibility());
    }

    /** A row view recycled from a goal achieved shows the joined challenge's own title. */
    @Test
    public void recycledChallengeRowShowsItsTitle() throws Exception {
        // Joining challenge 5 and then marking its text goal achieved gives two of anna's own
        // items, with the achieved one newest at index 0. No friendship is made, so only these two
        // rows appear.
        anna.call("/challenge/join", "challenge_id", "5");
        anna.call("/challenge/updateTextgoal", "challenge_id", "5", "achieved", "true");
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Friends);
        ListView list = Screens.list(page(holder, FriendsEndlessListFragment.class));
        assertEquals("textgoal_achieved", Screens.waitRows(list, 2).get(0).getString("type"));
        // The achieved row's view is reused as the convertView for the join row, which must
        // replace the old title with the accepted-challenge text.
        View joined = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(holder.getString(R.string.Accepted_challenge), ((TextView) joined.findViewById(R.id.title)).getText().toString());
    }

    /** A challenge event on a profile opens the challenge itself (the stream opens the item). */
    @Test
    public void profileChallengeEventOpensChallenge() throws Exception {
        // Bob is not anna's friend here; his profile's own stream still lists his one join item.
        bob.call("/challenge/join", "challenge_id", "5");
        AppHost.logIn("anna", "secret1");
        // The profile is launched from the application context with bob's id, with no tap through
        // the friends screens.
        ProfileActivity profile = AppHost.launch(ProfileActivity.class,
                new Intent(AppHost.context(), ProfileActivity.class).putExtra("id", bob.userId)).get();
        final ListView stream = (ListView) profile.findViewById(R.id.streamList);
        Screens.waitRows(stream, 1);
        Screens.tapRow(stream, Screens.rows(stream).get(0));
        // On the profile a challenge event opens ChallengeActivity with challenge id "5", where
        // the friends stream would open the stream item's details.
        assertEquals("5", next(profile, ChallengeActivity.class).getStringExtra("id"));
    }
}
