/*
 * Checks the start page after a real log-in against a local test server: push registration, the
 * lifetime of its broadcast receiver, the sections filled from server data, what each tap opens,
 * the empty-section buttons and the add dialog. Data is seeded directly on the server through the
 * account helpers before the page is launched, so the page's first load sees it. Each tap is
 * checked through the next activity the page starts and the extras it carries.
 */
package com.ixraria.brirelor.ui;

import static com.ixraria.brirelor.ui.JobViews.animate;
import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.challenges.FindChallengeActivity;
import com.ixraria.brirelor.ui.challenges.FindFriendActivity;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.coaches.NewCoachActivity;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.AccountSeed;

/** Push registration, the start page and its add dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartPageJobsTest {

    private AppHost host;
    /**
     * Formatted like the date extras the editors receive and the date filters sent to the server.
     */
    private final String today = DateTime.now().toString("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // Every test logs in as this account, through startPage() or directly.
        host.server.register("anna", "secret1", "anna@example.com");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private StartPageActivity startPage() throws Exception {
        // Logs in and launches the start page with the intent the login produced.
        return AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
    }

    private static ViewGroup group(StartPageActivity start, int id) {
        return (ViewGroup) start.findViewById(id);
    }

    private static String workout(String activityId, int seconds, String date) {
        // Builds the JSON of a performed cardio workout; durations are in seconds, so 2700 is 45
        // minutes and 1800 is 30.
        return "{\"type\":\"cardio\",\"activity_id\":\"" + activityId + "\",\"duration\":" + seconds
                + ",\"date\":\"" + date + "\",\"status\":\"performed\"}";
    }

    /** Opening the start page registers the device for push and the key reaches the server. */
    @Test
    public void deviceRegistersForPush() throws Exception {
        startPage();
        // Registration and upload run in the background, so the server is polled.
        AppHost.waitUntil("the push key on the server", () -> AccountSeed.gcmKey(host.server, "anna") != null);
        // The key on the server must equal the one the app stored locally.
        assertEquals(GcmUtility.getGcmKey(AppHost.context()), AccountSeed.gcmKey(host.server, "anna"));
    }

    /** The start page hears a dismissed push while it lives and lets go of it once closed. */
    @Test
    public void closedStartPageStopsListening() throws Exception {
        ActivityController<StartPageActivity> start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1"));
        // Matching the receiver needs only the action of the dismissal broadcast.
        Intent dismissed = new Intent("DELETE_ACTION");
        assertTrue(shadowOf(start.get().getApplication()).hasReceiverForIntent(dismissed));
        // Drives the lifecycle through to destroy, which must unregister the receiver.
        start.pause().stop().destroy();
        assertFalse(shadowOf(start.get().getApplication()).hasReceiverForIntent(dismissed));
    }

    /** Every section is filled from the server and each tap opens its screen. */
    @Test
    public void startPageSectionsOpenTheirScreens() throws Exception {
        host.server.register("bob", "pw", "bob@example.com");
        AccountSeed bob = AccountSeed.as(host.server, "bob", "pw");
        AccountSeed anna = AccountSeed.as(host.server, "anna", "secret1");
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        // Requests are sent both ways before the page loads, so the friends section has the other
        // account.
        anna.call("/friend/sendFriendRequest", "user_id", bob.userId);
        // Gives the challenges section one entry; its id is what the later tap must carry.
        anna.call("/challenge/join", "challenge_id", "2");
        // The created workout ids are kept to check which notation each tap opens.
        String annasRide = anna.call("/v2/workout", "object", workout("2", 2700, today)).getString("id");
        String bobsRun = bob.call("/v2/workout", "object", workout("1", 1800, today)).getString("id");

        final StartPageActivity start = startPage();
        // Polls until every section has children; the calendar strip must have exactly seven.
        AppHost.waitUntil("all six sections", () -> group(start, R.id.challengesLayout).getChildCount() > 0
                && group(start, R.id.friendsLayout).getChildCount() > 0 && group(start, R.id.recentActivityLayout).getChildCount() > 0
                && group(start, R.id.coachesLayout).getChildCount() > 0 && group(start, R.id.calenderDaysLayout).getChildCount() == 7
                && group(start, R.id.statistics).getChildCount() > 0);
        // Lets the fades end so visibleTexts reads the final views.
        animate();
        String shown = AppHost.visibleTexts(start.getWindow().getDecorView());
        for (String text : new String[]{"Run your first 5K", "Cycling 45 min", "Weekly results: time", "Most minutes this month"}) {
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
        // a non-goldmember keeps the banners of the endless lists (the start page stores nothing over it)
        assertTrue(BrireLorService.getPreferences(start).getBoolean("SHOW_BANNERS", false));

        start.findViewById(R.id.coachProgramHeader).performClick();
        // The coach header opens the coach screen at index 0.
        assertEquals(0, next(start, NewCoachActivity.class).getIntExtra("coach", -1));
        group(start, R.id.recentActivityLayout).getChildAt(0).performClick();
        // The first recent-activity row is the user's own workout.
        assertEquals(annasRide, next(start, NotationDetailsActivity.class).getStringExtra("id"));
        // Joda's day of week runs from 1 (Monday) to 7, so subtracting one gives a 0-based cell;
        // on a Wednesday this taps child 2, and position 0 is expected for it.
        group(start, R.id.calenderDaysLayout).getChildAt(DateTime.now().getDayOfWeek() - 1).performClick();
        assertEquals(0, next(start, DiaryActivity.class).getIntExtra("position", -1));
        // The first card of the day pager opens a notation.
        View card = ((ViewGroup) start.findViewById(R.id.dayViewPager)).getChildAt(0);
        card.performClick();
        next(start, NotationDetailsActivity.class);
        group(start, R.id.friendsLayout).getChildAt(0).performClick();
        Intent friend = next(start, NotationDetailsActivity.class);
        // The friends row leads to the other account's workout, not the user's own.
        assertEquals(bobsRun, friend.getStringExtra("id"));
        group(start, R.id.challengesLayout).getChildAt(0).performClick();
        assertEquals("2", next(start, ChallengeActivity.class).getStringExtra("id"));
        start.findViewById(R.id.openStatsBtn).performClick();
        // Statistics open in the placeholder screen with the My Stats fragment id.
        assertEquals(R.string.My_Stats, next(start, PlaceHolderActivity.class).getIntExtra("fragment", 0));

        start.findViewById(R.id.overflowButton).performClick();
        // The menu lives in a popup window, which popupItem finds among the window manager's root
        // views.
        JobViews.popupItem("Workouts");
        // Choosing Workouts changes the statistics title.
        assertEquals("Weekly results: workouts", ((TextView) start.findViewById(R.id.statisticsTitle)).getText().toString());
        start.findViewById(R.id.overflowButton).performClick();
        JobViews.popupItem(start.getString(R.string.menu_personal_goals));
        // The settings intent is actually launched, to check which preference screen it shows.
        SettingsActivity settings = AppHost.launch(SettingsActivity.class, next(start, SettingsActivity.class)).get();
        final PreferenceFragment goals = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Polls until the preferences are loaded and the nested goal screen's dialog is showing.
        AppHost.waitUntil("the goals screen", () -> goals.getPreferenceScreen() != null
                && ((PreferenceScreen) goals.findPreference("goal_screen")).getDialog() != null
                && ((PreferenceScreen) goals.findPreference("goal_screen")).getDialog().isShowing());
    }

    /** With no friends and no challenges, the sections offer to find them. */
    @Test
    public void emptySectionsOfferToFind() throws Exception {
        final StartPageActivity start = startPage();
        // The new account has no friends or challenges; the wait lasts until both empty replies
        // have added their find buttons.
        AppHost.waitUntil("the empty sections", () -> start.findViewById(R.id.addFriendButton) != null
                && start.findViewById(R.id.addChallengeButton) != null);
        start.findViewById(R.id.addFriendButton).performClick();
        next(start, FindFriendActivity.class);
        start.findViewById(R.id.addChallengeButton).performClick();
        next(start, FindChallengeActivity.class);
    }

    /** The add dialog opens each editor with today's date; a weight saved from it lands on today. */
    @Test
    public void addDialogUsesToday() throws Exception {
        StartPageActivity start = startPage();
        int[] buttons = {R.id.workout, R.id.measure, R.id.image};
        // Matched to the buttons by index.
        Class<?>[] screens = {AddWorkoutActivity.class, MeasureEditActivity.class, ImageNotationEditActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            start.findViewById(R.id.addButton).performClick();
            // Tapping add shows the dialog that is read back here as the latest one.
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            @SuppressWarnings("unchecked")
            Intent editor = next(start, (Class<? extends android.app.Activity>) screens[i]);
            // Each editor must receive today's date.
            assertEquals(today, editor.getStringExtra("date"));
        }

        start.findViewById(R.id.addButton).performClick();
        // The weight entry opens an alert dialog, not a new screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.weight).performClick();
        AppHost.waitUntil("the weight dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Dialog weight = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) weight.findViewById(R.id.inputNumber)).setText("72");
        ((android.app.AlertDialog) weight).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Server-side access to the account, used to read back the stored weight.
        final AccountSeed anna = AccountSeed.as(host.server, "anna", "secret1");
        // The weight reaches the server through the app in the background, so this polls for
        // exactly one weight dated today.
        AppHost.waitUntil("the weight on the server", () -> anna.call("/v2/diarynotation", "offset", "0", "limit", "10",
                "min_date", today, "max_date", today, "types", "weight").getJSONArray("diarynotations").length() == 1);
        JSONObject saved = anna.call("/v2/diarynotation", "offset", "0", "limit", "10", "min_date", today,
                "max_date", today, "types", "weight").getJSONArray("diarynotations").getJSONObject(0);
        assertNotNull(saved);
        // The saved notation's own date field must be today.
        assertEquals(today, saved.getJSONObject("data").getString("date"));
    }
}
