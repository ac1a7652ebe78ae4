/*
 * Robolectric tests that drive the challenge screens end to end against a test server reached
 * through host.server. Each test first sets up server state with AccountSeed calls made as anna or
 * bob. It then opens an activity and works its views, menus and dialogs, and checks either the
 * intent that was started next or anna's record as the server returns it through info. Loading is
 * asynchronous, so most checks poll with AppHost.waitUntil instead of asserting at once. A child
 * activity is launched by hand from the intent its parent started, and its result is handed back
 * with receiveResult, so every step between screens needs those two calls.
 */
package com.ixraria.brirelor.ui.challenges;

import static com.ixraria.brirelor.ui.JobViews.next;
import static com.ixraria.brirelor.ui.JobViews.tap;
import static com.ixraria.brirelor.ui.JobViews.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelor.R;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.challenges.details.CommentsFragmentEndless;
import com.ixraria.brirelor.ui.challenges.details.InfoFragment;
import com.ixraria.brirelor.ui.challenges.details.ParticipantsFragmentEndless;
import com.ixraria.brirelor.ui.challenges.details.invite.FriendsListActivity;
import com.ixraria.brirelor.ui.challenges.details.invite.PickFriendsActivity;
import com.ixraria.brirelor.ui.challenges.details.join.PickMultiActivitiesActivity;
import com.ixraria.brirelor.ui.friends.Screens;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** My challenges, finding and creating challenges, a challenge's tabs, joining, leaving, inviting. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesJobsTest {

    /**
     * Created in setUp and stopped in tearDown, so each test starts against a fresh server.
     */
    private AppHost host;
    /**
     * Seeds that call the server directly as anna or bob, bypassing the screens.
     */
    private AccountSeed anna, bob;

    /**
     * Both users are registered before AccountSeed.as is given the same usernames and passwords.
     */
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
        // Stopping the host here keeps one test's server state out of the next test.
        host.stop();
    }

    /** The list of the challenges tab ("active" or "passed"). */
    private static ListView tab(PlaceHolderActivity holder, String active) throws Exception {
        // The container holds the tabs fragment, and its child fragments are the per-tab pages,
        // told apart by their "active" argument.
        final Fragment tabs = holder.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A one-element array lets the lambda hand back the match, because a captured local must
        // be effectively final.
        final Fragment[] found = new Fragment[1];
        AppHost.waitUntil(active + " tab", () -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                // Pages that are null or have no view yet are skipped, so the wait goes on until
                // the wanted tab is built; if several match, the last one wins.
                if (f != null && f.getView() != null && active.equals(f.getArguments().getString("active"))) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        // Screens.list returns the ListView inside the found page.
        return Screens.list(found[0]);
    }

    /** Joined challenges under Active and Finished; a row opens its challenge. */
    @Test
    public void myChallengesActiveAndFinished() throws Exception {
        // Challenge 2 is joined as of today, so it lands under the active tab.
        anna.call("/challenge/join", "challenge_id", "2");
        // A start date 60 days back puts challenge 8 under the passed tab instead of the active
        // one.
        anna.call("/challenge/join", "challenge_id", "8", "start_date", DateTime.now().minusDays(60).toString("yyyy-MM-dd"));
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        ListView active = tab(holder, "active");
        Screens.waitRows(active, 1);
        // The row is rendered from the adapter and all of its visible texts are joined, so one
        // contains check can test several labels.
        String row = AppHost.visibleTexts(active.getAdapter().getView(0, null, active));
        assertTrue(row, row.contains("Most minutes this month") && row.contains("of 1 participants") && row.contains("days left"));
        assertEquals("12 workouts in 4 weeks", Screens.waitRows(tab(holder, "passed"), 1).get(0).getString("name"));
        // the list may have been loaded again meanwhile: tap the row it shows now
        Screens.tapRow(active, Screens.waitRows(active, 1).get(0));
        // The tap starts ChallengeActivity with the row's challenge id as the "id" extra.
        assertEquals("2", next(holder, ChallengeActivity.class).getStringExtra("id"));
    }

    /** The search text finds challenges by name and description; a row opens the challenge. */
    @Test
    public void findChallengesByText() throws Exception {
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        Screens.menu(holder, holder.getString(R.string.challenges_find));
        // The menu item only starts an intent, so the test launches FindChallengeActivity from it.
        FindChallengeActivity find = AppHost.launch(FindChallengeActivity.class, next(holder, FindChallengeActivity.class)).get();
        Fragment search = find.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = Screens.list(search);
        // Waiting for the full 8 rows first lets the filtered result below be told apart from the
        // initial list.
        Screens.waitRows(list, 8);
        TextView text = search.getView().findViewById(R.id.searchText);
        text.setText("run");
        // The search runs on the keyboard's DONE action, not while the text changes.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only two challenges match "run", and they are checked in the order the list shows them.
        List<Model> rows = Screens.waitRows(list, 2);
        assertEquals("Run 50 km in 30 days", rows.get(0).getString("name"));
        assertEquals("Run a half marathon", rows.get(1).getString("name"));
        Screens.tapRow(list, rows.get(1));
        // The second row opens challenge 5.
        assertEquals("5", next(find, ChallengeActivity.class).getStringExtra("id"));
    }

    /** The create page opens with the user's token and culture; its success address opens the new challenge, its failure address nothing. */
    @Test
    public void createChallengeOnItsPage() throws Exception {
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        // The failure address runs first and the success address second, and both go through the
        // same launch, load and result steps.
        for (String address : new String[]{"http://status_fail", "http://status_ok/?id=4"}) {
            Screens.menu(holder, holder.getString(R.string.challenges_create));
            Intent request = next(holder, AddChallengeWebViewActivity.class);
            AddChallengeWebViewActivity page = AppHost.launch(AddChallengeWebViewActivity.class, request).get();
            WebView web = ((WebViewSupportFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
            String url = shadowOf(web).getLastLoadedUrl();
            // The first load carries the locale in the path and ends with the user's token as the
            // user parameter.
            assertTrue(url, url.contains("/en/") && url.endsWith("user=" + BrireLorService.getGlobal("token")));
            // Calling onPageStarted imitates the page moving to the given address, and the
            // activity's web client reacts to it.
            shadowOf(web).getWebViewClient().onPageStarted(web, address, null);
            // Each of the two addresses makes the page finish.
            assertTrue(page.isFinishing());
            // Handing the page's result back to the holder lets it react; only the ok result, with
            // id 4 in its query, starts a challenge.
            shadowOf(holder).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        }
        assertEquals("4", next(holder, ChallengeActivity.class).getStringExtra("id"));
        // Nothing else was started, so the failure result opened nothing.
        assertNull(shadowOf(holder).getNextStartedActivity());
    }

    /**
     * Logs anna in, then opens the challenge page for the given id.
     */
    private ChallengeActivity challenge(String id) throws Exception {
        AppHost.logIn("anna", "secret1");
        return AppHost.launch(ChallengeActivity.class, new Intent(AppHost.context(), ChallengeActivity.class).putExtra("id", id)).get();
    }

    /**
     * The challenge's tab pages are children of the fragment in R.id.container and are found there
     * by type.
     */
    private static Fragment page(ChallengeActivity challenge, Class<? extends Fragment> type) throws Exception {
        return Screens.fragment(challenge.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager(), type);
    }

    /**
     * Polls until some view under root shows exactly this text.
     */
    private static void waitShown(final View root, final String text) throws Exception {
        AppHost.waitUntil(text, () -> withText(root, text) != null);
    }

    /**
     * Anna's participation as the server records it, which is independent of what the screen
     * shows.
     */
    private JSONObject info(String id) throws Exception {
        return anna.call("/challenge/getChallenge", "challenge_id", id).getJSONObject("participant_info");
    }

    /** Join with a start date and activities from the picker; then a participant; leave after confirming. */
    @Test
    public void joinWithDateAndActivitiesThenLeave() throws Exception {
        // Yesterday, used below as the start date picked in the date dialog.
        final DateTime start = DateTime.now().minusDays(1);
        // A 1800-second cardio workout logged today, before joining, so it must count once the
        // challenge starts yesterday.
        anna.call("/v2/workout", "object", "{\"type\":\"cardio\",\"activity_id\":\"1\",\"duration\":1800,\"date\":\""
                + DateTime.now().toString("yyyy-MM-dd") + "\",\"status\":\"performed\"}");
        ChallengeActivity challenge = challenge("3");
        View root = challenge.getWindow().getDecorView();
        waitShown(root, "300 minutes in the cardio gym");
        // Join opens a date picker before anything is sent.
        tap(root, "Join");
        // The pause lets the dialog fragment attach, so the lookup by tag below finds it.
        AppHost.settle(100);
        CalendarDatePickerDialog date = (CalendarDatePickerDialog) page(challenge, InfoFragment.class)
                .getChildFragmentManager().findFragmentByTag("FRAG_TAG_DATE_PICKER");
        // Joda's months run 1 to 12, and the picker takes 0 to 11, hence the minus one.
        date.onDayOfMonthSelected(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        date.getView().findViewById(com.doomonafireball.betterpickers.R.id.done).performClick();

        // Confirming the date goes on to the activity picker.
        Intent pick = next(challenge, PickMultiActivitiesActivity.class);
        PickMultiActivitiesActivity picker = AppHost.launch(PickMultiActivitiesActivity.class, pick).get();
        final ListView activities = (ListView) picker.findViewById(R.id.activitiesList);
        AppHost.waitUntil("the activities", () -> activities.getAdapter() != null);
        // the challenge's own activities come first, picked already
        assertEquals("Treadmill", ((Model) activities.getAdapter().getItem(0)).getString("name"));
        // Index of the Running row, searched because its place in the list is not fixed.
        int running = 0;
        while (!"Running".equals(((Model) activities.getAdapter().getItem(running)).getString("name"))) {
            running++;
        }
        // The item click adds Running to the pre-picked activities.
        activities.performItemClick(activities.getAdapter().getView(running, null, activities), running, running);
        Screens.menu(picker, "Save");
        // Returning the picker's result to the challenge page is what sends the join.
        shadowOf(challenge).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The join is sent asynchronously, so its status is polled until it leaves not_joined.
        AppHost.waitUntil("the join on the server", () -> !"not_joined".equals(info("3").getString("status")));
        // The server keeps the start date that was picked, not today.
        assertEquals(start.toString("yyyy-MM-dd"), info("3").getString("start_date"));
        // the run counts: the picked activity was sent besides the four highlighted ones
        assertEquals(30, info("3").getInt("value"));
        final ListView participants = Screens.list(page(challenge, ParticipantsFragmentEndless.class));
        // Exactly one row is awaited, because anna is the only participant.
        AppHost.waitUntil("anna among the participants", () -> Screens.rows(participants).size() == 1);
        assertEquals("anna", Screens.rows(participants).get(0).getModel("user").getString("username"));

        Screens.menu(challenge, "Leave");
        // Leaving takes effect only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Join button coming back shows that the page now treats anna as not joined.
        waitShown(root, "Join");
        assertEquals("not_joined", info("3").getString("status"));
    }

    /** A single text goal's "I made it!" reaches the server; comments are sent and listed. */
    @Test
    public void textGoalAndComments() throws Exception {
        // Bob's comment exists first, so the comments list opens with one row.
        bob.call("/challenge/saveComment", "challenge_id", "5", "comment", "Who runs Berlin?");
        ChallengeActivity challenge = challenge("5");
        View root = challenge.getWindow().getDecorView();
        waitShown(root, "Join");
        tap(root, "Join");
        // The goal prompt appears only after the join has gone through.
        waitShown(root, "I made it!");
        tap(root, "I made it!");
        AppHost.waitUntil("the goal reached", () -> "achieved".equals(info("5").getString("status")));
        // After the goal is reached the page drops the prompt.
        AppHost.waitUntil("the prompt gone", () -> withText(root, "I made it!") == null);

        // The Comments tab is opened by its label, like the buttons.
        tap(root, "Comments");
        Fragment comments = page(challenge, CommentsFragmentEndless.class);
        final ListView list = Screens.list(comments);
        // Bob's comment must be listed before anna's comment is sent, so the count of 2 below is
        // exact.
        Screens.waitRows(list, 1);
        ((TextView) comments.getView().findViewById(R.id.comment)).setText("Me!");
        comments.getView().findViewById(R.id.sendCommentButton).performClick();
        // The new comment is listed first, at index 0 of the two rows.
        assertEquals("Me!", Screens.waitRows(list, 2).get(0).getString("comment"));
    }

    /** A friend picked from the friends list and a typed e-mail address are invited; the server tells the friend. */
    @Test
    public void inviteFriendsAndEmails() throws Exception {
        // Friend requests in both directions, so bob appears in anna's friends list.
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        anna.call("/friend/sendFriendRequest", "user_id", bob.userId);
        // Anna must be a participant before she can invite anyone.
        anna.call("/challenge/join", "challenge_id", "2");
        ChallengeActivity challenge = challenge("2");
        waitShown(challenge.getWindow().getDecorView(), "Most minutes this month");
        Screens.menu(challenge, "Invite");
        final PickFriendsActivity invite = AppHost.launch(PickFriendsActivity.class, next(challenge, PickFriendsActivity.class)).get();
        // an empty invitation list opens the add dialog by itself
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useBrirelor).performClick();
        // Choosing to use the app's friends opens FriendsListActivity.
        Intent request = next(invite, FriendsListActivity.class);
        FriendsListActivity friends = AppHost.launch(FriendsListActivity.class, request).get();
        final ListView friendList = (ListView) friends.findViewById(R.id.friendsList);
        // Bob is anna's only friend, so one row is awaited.
        AppHost.waitUntil("bob among the friends", () -> friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(friendList.getAdapter().getView(0, null, friendList), 0, 0);
        Screens.menu(friends, "Save");
        // The picked friend returns to the invite screen through this result.
        shadowOf(invite).receiveResult(request, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());

        Screens.menu(invite, "Add email");
        // The add dialog is replaced by an e-mail dialog, which is fetched anew as the latest
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useEmail).performClick();
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) email.findViewById(R.id.emailTextView)).setText("dora@example.com");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ListView invited = (ListView) invite.findViewById(R.id.friendsList);
        // Bob and the typed address make two rows.
        AppHost.waitUntil("two to invite", () -> invited.getAdapter().getCount() == 2);
        // The two rows' texts are joined, so the check does not depend on their order.
        String shown = AppHost.visibleTexts(invited.getAdapter().getView(0, null, invited))
                + AppHost.visibleTexts(invited.getAdapter().getView(1, null, invited));
        assertTrue(shown, shown.contains("bob") && shown.contains("dora@example.com"));
        Screens.menu(invite, "Save");
        // Saving sends the invitations, and the screen finishes when that is done.
        AppHost.waitUntil("the invitations sent", invite::isFinishing);
        // Bob's notification list, read from the server, proves the invitation was delivered.
        assertTrue(bob.call("/notification/getList").toString().contains("invited you to the challenge"));
    }

    /** Km results show in the user's distance unit, in my challenges and among the participants. */
    @Test
    public void kmResultsShownInMiles() throws Exception {
        String today = DateTime.now().toString("yyyy-MM-dd");
        // Anna's distance unit is set to miles before any screen is opened.
        anna.call("/user/updatePreferences", "preferences", "[{\"key\":\"unit_distance\",\"value\":\"miles\"}]");
        anna.call("/challenge/join", "challenge_id", "1", "start_date", today);
        // 8 km is the result that is later shown as 8 / 1.609344 = 4.971, rounded to 4.97 miles.
        anna.call("/v2/workout", "object", "{\"type\":\"cardio\",\"activity_id\":\"1\",\"duration\":2400,\"distance\":\"8\",\"date\":\""
                + today + "\",\"status\":\"performed\"}");
        PlaceHolderActivity holder = Screens.open("anna", "secret1", R.string.Challenges);
        ListView active = tab(holder, "active");
        // The tap starts the challenge page, and the row is rendered afterwards for its texts.
        Screens.tapRow(active, Screens.waitRows(active, 1).get(0));
        String row = AppHost.visibleTexts(active.getAdapter().getView(0, null, active));
        // visibleTexts separates the value and the unit with a newline.
        assertTrue(row, row.contains("4.97\nmiles"));
        // The challenge page is launched from the intent the row tap started.
        ChallengeActivity challenge = AppHost.launch(ChallengeActivity.class, next(holder, ChallengeActivity.class)).get();
        ListView participants = Screens.list(page(challenge, ParticipantsFragmentEndless.class));
        Screens.waitRows(participants, 1);
        row = AppHost.visibleTexts(participants.getAdapter().getView(0, null, participants));
        assertTrue(row, row.contains("4.97\nmiles"));
    }

    /** A multiple text goal asks about the days since the last update; Yes records today. */
    @Test
    public void multipleTextGoalAsksAboutMissedDays() throws Exception {
        // Joining three days back means that the start day plus three more days up to today count
        // as the 4 days asked about.
        anna.call("/challenge/join", "challenge_id", "4", "start_date", DateTime.now().minusDays(3).toString("yyyy-MM-dd"));
        ChallengeActivity challenge = challenge("4");
        final View root = challenge.getWindow().getDecorView();
        waitShown(root, "Have you made it so far?");
        waitShown(root, "It was 4 days since your last update");
        tap(root, "Yes");
        // Yes records today, which brings the server's missing_days to 0.
        AppHost.waitUntil("today recorded", () -> info("4").getInt("missing_days") == 0);
        AppHost.waitUntil("the question gone", () -> withText(root, "Have you made it so far?") == null);
    }

    /** Error paths: an invalid address is refused, and saving with nobody to invite sends nothing. */
    @Test
    public void invitationsNeedValidAddressesAndSomeone() throws Exception {
        anna.call("/challenge/join", "challenge_id", "2");
        // The invite screen is opened straight from an intent carrying the challenge id, without
        // going through the challenge page.
        final PickFriendsActivity invite = AppHost.launch(PickFriendsActivity.class,
                new Intent(AppHost.context(), PickFriendsActivity.class).putExtra("id", "2")).get();
        // The e-mail path is chosen in the add dialog that opens by itself.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useEmail).performClick();
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) email.findViewById(R.id.emailTextView)).setText("dora.example.com");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the refusal", () -> "Invalid email address".equals(ShadowToast.getTextOfLatestToast()));
        Screens.menu(invite, "Save");
        // With nobody listed, Save only shows a toast.
        assertEquals("No friends selected", ShadowToast.getTextOfLatestToast());
        // After a pause the screen must still be open, since nothing was sent.
        AppHost.settle(300);
        assertFalse(invite.isFinishing());

        // a contact without an e-mail address, then a typed address: the typed one is added
        Screens.menu(invite, "Add email");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useEmail).performClick();
        email = ShadowAlertDialog.getLatestAlertDialog();
        // This button starts a contact picker, whose intent is taken and answered by hand.
        email.findViewById(R.id.addContact).performClick();
        Intent pick = shadowOf(invite).getNextStartedActivity();
        // The answer points at a contacts entry that yields no e-mail address, which triggers the
        // toast checked next.
        shadowOf(invite).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals(invite.getString(R.string.challenges_contact_had_no_email), ShadowToast.getTextOfLatestToast());
        ((TextView) email.findViewById(R.id.emailTextView)).setText("dora@example.com");
        // The dialog stays open after the failed pick, so a typed address can still be confirmed.
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ListView invited = (ListView) invite.findViewById(R.id.friendsList);
        AppHost.waitUntil("one to invite", () -> invited.getAdapter().getCount() == 1);
        // The single row holds the typed address as its email field.
        assertEquals("dora@example.com", ((Model) invited.getAdapter().getItem(0)).getString("email"));
    }

    /** Error path: a join the server refuses shows its message, and the refreshed page shows the state it holds. */
    @Test
    public void refusedJoinShowsServerState() throws Exception {
        // The page opens before anna joins, so it shows Join.
        ChallengeActivity challenge = challenge("2");
        View root = challenge.getWindow().getDecorView();
        waitShown(root, "Join");
        // The join happens on the server behind the page's back, so the tap below is refused.
        anna.call("/challenge/join", "challenge_id", "2");
        tap(root, "Join");
        // The toast shows the server's code and message joined by a colon.
        AppHost.waitUntil("the refusal", () -> "20:You have already joined this challenge".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the page reloads, and the server's joined state removes Join.
        AppHost.waitUntil("the joined state", () -> withText(root, "Join") == null);
        // The joined state also puts the leave item in the menu.
        assertTrue(Screens.menu(challenge).findItem(R.id.leave) != null);
    }
}
