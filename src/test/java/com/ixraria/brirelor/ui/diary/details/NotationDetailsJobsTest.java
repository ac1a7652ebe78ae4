/*
 * Runs the notation details screen and its neighbours under Robolectric against a local server
 * with two registered accounts. Each case seeds entries through AccountSeed calls, reaches a
 * notation through DiaryPath (log in, open the diary, tap a day row) or the start page, then acts
 * on the details and polls both the screen texts and the server. Screens opened by another screen
 * are launched by hand from the intent JobViews.next returns, and results are handed back with
 * receiveResult. The row, map and texts helpers poll nothing themselves; each waiting step is done
 * through AppHost.waitUntil.
 */
package com.ixraria.brirelor.ui.diary.details;

import static com.ixraria.brirelor.ui.diary.details.DiaryPath.day;
import static com.ixraria.brirelor.ui.diary.details.DiaryPath.open;
import static com.ixraria.brirelor.ui.diary.details.DiaryPath.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirelor.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.service.MediaPlayerService;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.connections.ConnectWebViewActivity;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.MapActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.NutritionDetailsActivity;
import com.ixraria.brirelor.ui.diary.UserListDisplayActivity;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.AccountSeed;

/** The details of a notation and what a user does there. */
@RunWith(RobolectricTestRunner.class)
public class NotationDetailsJobsTest {

    private AppHost host;
    private AccountSeed anna, bob;
    /**
     * One yyyy-MM-dd string per instance, used both for seeding and for the server queries that
     * check deletions.
     */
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

    /**
     * Creates a 2700-second workout with activity_id 2 and the comment "Along the lake" for the
     * given account, and returns the id the server assigned. The days list this workout as
     * Cycling. extra is spliced in raw just before the closing brace, so a non-empty value must
     * begin with a comma, as in the route case.
     */
    private String workout(AccountSeed who, String extra) throws Exception {
        return who.call("/v2/workout", "object", "{\"activity_id\":\"2\",\"duration\":2700,\"distance\":\"20\",\"date\":\""
                + today + "\",\"comment\":\"Along the lake\"" + extra + "}").getString("id");
    }

    /**
     * Waits until the screen's content view is visible, meaning the notation has loaded, then
     * returns the same activity for chaining.
     */
    private static NotationDetailsActivity shown(final NotationDetailsActivity details) throws Exception {
        AppHost.waitUntil("the notation", () -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Joins the visible texts of the whole window, so assertions can search one string.
     */
    private static String texts(Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView());
    }

    private static String texts(Dialog d) {
        return AppHost.visibleTexts(d.getWindow().getDecorView());
    }

    /** A workout, an image and a measure of the day each open in the details screen. */
    @Test
    public void detailsOfWorkoutImageAndMeasure() throws Exception {
        // Seeds three kinds of today's entries: a workout, an image that the second account
        // comments on, and a measure with value 98.
        workout(anna, "");
        String image = anna.call("/diary/saveImageNotation", "date", today, "description", "New shoes").getString("id");
        bob.call("/diary/saveImageNotationComment", "image_id", image, "comment", "Nice ones");
        anna.call("/diary/saveMeasureNotation", "date", today, "measures", "[{\"measure_id\":\"16\",\"value\":\"98\"}]");

        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        // Each tap selects a row by a key its notation carries, and the details screen it starts
        // is launched and awaited.
        tap(day(diary, 0), "activity", "Cycling");
        String shown = texts(shown(open(diary, NotationDetailsActivity.class)));
        assertTrue(shown, shown.contains("Along the lake"));
        tap(day(diary, 0), "description", "New shoes");
        shown = texts(shown(open(diary, NotationDetailsActivity.class)));
        assertTrue(shown, shown.contains("New shoes") && shown.contains("Nice ones") && shown.contains("bob"));
        tap(day(diary, 0), "notation_type", "measure");
        shown = texts(shown(open(diary, NotationDetailsActivity.class)));
        // The measure's details show its name and value, and no comment line.
        assertTrue(shown, shown.contains("Chest") && shown.contains("98") && !shown.contains("[Comment]"));
    }

    /** The details of a workout deleted meanwhile on another device close again. */
    @Test
    public void deletedWorkoutClosesDetails() throws Exception {
        String id = workout(anna, "");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        // The day list is loaded before the delete, so the row is still shown while the server no
        // longer has the workout.
        ListView list = day(diary, 0);
        anna.call("/diary/deleteWorkout", "workout_id", id);
        tap(list, "activity", "Cycling");
        final NotationDetailsActivity details = open(diary, NotationDetailsActivity.class);
        // Opened on a workout the server lost, the details screen must finish by itself.
        AppHost.waitUntil("the details closed", details::isFinishing);
    }

    /** A comment under one's own workout or image reaches the server and shows; an empty one is refused. */
    @Test
    public void commentOnWorkoutAndImage() throws Exception {
        final String id = workout(anna, "");
        String image = anna.call("/diary/saveImageNotation", "date", today, "description", "New shoes").getString("id");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Cycling");
        NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        details.findViewById(R.id.sendButton).performClick();
        // Sending with an empty input is refused with a toast, and nothing is sent.
        assertEquals("Please enter a comment first", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.inputComment)).setText("Windy today");
        details.findViewById(R.id.sendButton).performClick();
        // A sent comment appears in the list with a "[Comment]" line after it.
        AppHost.waitUntil("the comment in the list", () -> texts(details).contains("Windy today\n[Comment]"));
        // The server must list the comment first among the workout's comments.
        assertEquals("Windy today", anna.call("/diary/getWorkout", "workout_id", id).getJSONArray("comments")
                .getJSONObject(0).getString("comment"));

        tap(day(diary, 0), "description", "New shoes");
        final NotationDetailsActivity photo = shown(open(diary, NotationDetailsActivity.class));
        ((EditText) photo.findViewById(R.id.inputComment)).setText("Great colour");
        photo.findViewById(R.id.sendButton).performClick();
        // sent once the input is cleared; shown under "You" until the refresh lists it under the user
        AppHost.waitUntil("the image comment", () -> ((EditText) photo.findViewById(R.id.inputComment)).length() == 0
                && texts(photo).contains("Great colour"));
        // The image's comment must also be stored on the server.
        assertEquals("Great colour", anna.call("/diary/getImageNotation", "image_id", image).getJSONArray("comments")
                .getJSONObject(0).getString("comment"));
    }

    /** Liking a friend's workout reaches the server; the like line lists who liked it; a second tap unlikes. */
    @Test
    public void likeFriendsWorkoutAndSeeWhoLiked() throws Exception {
        // Friend requests are sent both ways before the second account's image and workout are
        // made.
        bob.call("/friend/sendFriendRequest", "user_id", anna.userId);
        anna.call("/friend/sendFriendRequest", "user_id", bob.userId);
        bob.call("/diary/saveImageNotation", "date", today, "description", "New shoes");
        final String id = workout(bob, "");
        final StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        AppHost.waitUntil("the friends card", () -> ((ViewGroup) start.findViewById(R.id.friendsLayout)).getChildCount() > 0);
        ((ViewGroup) start.findViewById(R.id.friendsLayout)).getChildAt(0).performClick();
        final NotationDetailsActivity details = shown(open(start, NotationDetailsActivity.class));
        AppHost.waitUntil("the like button", () -> details.findViewById(R.id.peppButton).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.peppButton).performClick();
        // A like shows the liking account's name followed by a space in the like line.
        AppHost.waitUntil("the like shown", () -> texts(details).contains("anna "));
        // The server's pepp_count for the friend's workout must go from 0 to 1.
        assertEquals(1, bob.call("/diary/getWorkout", "workout_id", id).getInt("pepp_count"));
        details.findViewById(R.id.likeArea).performClick();
        UserListDisplayActivity likers = open(details, UserListDisplayActivity.class);
        ListView list = (ListView) likers.findViewById(R.id.listView);
        // Tapping the like area lists exactly one liker, and that row shows the first account's
        // name.
        assertEquals(1, list.getCount());
        assertTrue(AppHost.visibleTexts(list.getAdapter().getView(0, null, list)).contains("anna"));

        // the refreshed button sends the other state: a second tap takes the like back
        details.findViewById(R.id.peppButton).performClick();
        AppHost.waitUntil("the like taken back", () -> texts(details).contains("No likes yet"));
        // The second tap takes the count back to 0 on the server.
        assertEquals(0, bob.call("/diary/getWorkout", "workout_id", id).getInt("pepp_count"));
        details.findViewById(R.id.userHeader).performClick();
        // The user header opens the profile of the workout's owner, whose id is passed as the "id"
        // extra.
        assertEquals(bob.userId, JobViews.next(details, ProfileActivity.class).getStringExtra("id"));

        // an image opened by id follows its like the same way
        ((ViewGroup) start.findViewById(R.id.friendsLayout)).getChildAt(1).performClick();
        final NotationDetailsActivity photo = shown(open(start, NotationDetailsActivity.class));
        AppHost.waitUntil("the image's like button", () -> photo.findViewById(R.id.peppButton).getVisibility() == View.VISIBLE);
        photo.findViewById(R.id.peppButton).performClick();
        AppHost.waitUntil("the image's like shown", () -> texts(photo).contains("anna "));
        photo.findViewById(R.id.peppButton).performClick();
        AppHost.waitUntil("the image's like taken back", () -> texts(photo).contains("No likes yet"));
    }

    /** Tomorrow's coach task: marked performed and back on the server; its audio starts playing. */
    @Test
    public void taskPerformedAndAudio() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        // Page 1 is tomorrow. Nothing in this case creates the task, so it comes from the server's
        // data for the account; its id is kept for the server checks.
        final String id = tap(day(diary, 1), "title", "Breathing exercise").getString("id");
        final NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        assertTrue(texts(details), texts(details).contains("Calm breathing"));
        // Each tap on the check mark toggles the status, checked on the server as "performed" and
        // then "not_performed".
        details.findViewById(R.id.checkMark).performClick();
        AppHost.waitUntil("performed", () -> texts(details).contains("Performed"));
        assertEquals("performed", anna.call("/diary/getTaskNotation", "task_id", id).getString("status"));
        details.findViewById(R.id.checkMark).performClick();
        AppHost.waitUntil("not performed", () -> texts(details).contains("Not performed"));
        assertEquals("not_performed", anna.call("/diary/getTaskNotation", "task_id", id).getString("status"));

        String url = host.server.url() + "/media/breathing.wav";
        // Registers the audio URL with the shadow media player and a duration of 60000 ms, so the
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ImageView play = (ImageView) details.findViewById(R.id.playBtn);
        play.performClick();
        // Robolectric only records the service started by the tap, so the service is created by
        // hand and every recorded start intent is fed to onStartCommand until none are left.
        MediaPlayerService player = Robolectric.setupService(MediaPlayerService.class);
        for (Intent i; (i = shadowOf(details).getNextStartedService()) != null; ) {
            player.onStartCommand(i, 0, 1);
        }
        AppHost.settle(100);
        // Once playing, the play button shows the pause drawable.
        assertEquals(R.drawable.paus, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** The check mark of a task in the day list sets it performed on the server and the day shows it. */
    @Test
    public void taskCheckedInTheDayList() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        final ListView list = day(diary, 0);
        // Measuring and laying out the list at 480 × 2000 gives it child views, which getChildAt
        // needs. A child is found at the adapter row minus the first visible position.
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        final int row = row(list, "title", "Stretch after your run");
        final String id = ((Model) list.getItemAtPosition(row)).getString("id");
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.checkMark).performClick();
        AppHost.waitUntil("the task performed on the server", () -> "performed".equals(
                anna.call("/diary/getTaskNotation", "task_id", id).getString("status")));
        // A fresh view from the adapter reflects the reloaded day rather than the old child view.
        AppHost.waitUntil("the day reloaded", () -> AppHost.visibleTexts(list.getAdapter().getView(row, null, list))
                .contains("Performed"));
    }

    /** A meal of the coach program opens with its name, totals and description. */
    @Test
    public void nutritionEntry() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "template_name", "Oatmeal with berries");
        String shown = texts(open(diary, NutritionDetailsActivity.class));
        // Each listed string must appear somewhere in the window's texts; the message shows the
        // whole text when one is missing.
        for (String text : new String[]{"Breakfast", "Oatmeal with berries", "62 %", "380", "Oats, milk, blueberries"}) {
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
    }

    /** Delete in the details menu closes the screen; the workout leaves the server and the day. */
    @Test
    public void deleteWorkoutFromDetails() throws Exception {
        workout(anna, "");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        final ListView list = day(diary, 0);
        tap(list, "activity", "Cycling");
        NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        // Delete in the menu asks for confirmation, and the positive button confirms it.
        shadowOf(details).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the details closed", details::isFinishing);
        // The details screen hands needRefresh back as true, so its caller knows to reload.
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("needRefresh", false));
        // The server's total of workouts for today must drop to 0.
        AppHost.waitUntil("the workout gone from the server", () -> anna.call("/v2/diarynotation", "min_date", today,
                "max_date", today, "types", "workout").getInt("total") == 0);
        // The day list drops the row once it reloads; row returns -1 when nothing matches.
        AppHost.waitUntil("the workout gone from the day", () -> row(list, "activity", "Cycling") < 0);
    }

    /** Delete in the day's menu: the image leaves the server and, once synced, the day. */
    @Test
    public void deleteFromTheDaysMenu() throws Exception {
        anna.call("/diary/saveImageNotation", "date", today, "description", "New shoes");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        final ListView list = day(diary, 0);
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        // Opens the context menu on the image's laid-out row, the same way a long press would.
        list.showContextMenuForChild(list.getChildAt(row(list, "description", "New shoes") - list.getFirstVisiblePosition()));
        JobViews.popupItem("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's total of images for today must drop to 0.
        AppHost.waitUntil("the image gone from the server", () -> anna.call("/v2/diarynotation", "min_date", today,
                "max_date", today, "types", "image").getInt("total") == 0);
        AppHost.waitUntil("the image gone from the day", () -> row(list, "description", "New shoes") < 0);
    }

    /** "not performed" on a planned workout closes the screen and removes it from the program and the day. */
    @Test
    public void removePlannedWorkout() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        final ListView list = day(diary, 0);
        // Nothing in this case seeds the planned run, so it comes from the server's program data
        // for the account.
        tap(list, "activity", "Running");
        NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        // Not performed must close the details screen at once.
        details.findViewById(R.id.notPerformed).performClick();
        assertTrue(details.isFinishing());
        // Queries today's planned workouts only; the list must come back empty.
        AppHost.waitUntil("the planned run gone from the server", () -> anna.call("/v2/diarynotation", "offset", "0", "limit", "10",
                "min_date", today, "max_date", today, "planned_notations", "true", "types", "workout")
                .getJSONArray("diarynotations").length() == 0);
        AppHost.waitUntil("the planned run gone from the day", () -> row(list, "activity", "Running") < 0);
    }

    /** The route of a workout is drawn on the preview map, a tap opens the full map, which draws it again when turned; no route, no marks. */
    @Test
    public void routeOnTheMap() throws Exception {
        // Three route points are appended to the seeded workout through extra, which starts with a
        // comma.
        workout(anna, ",\"route_points\":[{\"lat\":59.30,\"long\":18.00},{\"lat\":59.32,\"long\":18.05},{\"lat\":59.35,\"long\":18.10}]");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Cycling");
        NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        AppHost.waitUntil("the map", () -> details.findViewById(R.id.mapLayout).getVisibility() == View.VISIBLE);
        // The preview uses a SupportMapFragment; map waits for its GoogleMap through the async
        // callback.
        GoogleMap preview = map((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.map));
        AppHost.waitUntil("the route drawn", () -> preview.getPolylines().size() == 1);
        // The preview draws one polyline through all 3 points.
        assertEquals(3, preview.getPolylines().get(0).getPoints().size());
        ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.map)).getView().performClick();
        // Tapping the preview starts the full map screen, which is launched from the recorded
        // intent.
        ActivityController<MapActivity> fullMap = AppHost.launch(MapActivity.class, JobViews.next(details, MapActivity.class));
        MapActivity full = fullMap.get();
        GoogleMap map = map((MapFragment) full.getFragmentManager().findFragmentById(R.id.map));
        AppHost.waitUntil("the full route", () -> map.getPolylines().size() == 1);
        // The third point of the full route must match the last point seeded, latitude 59.35.
        assertEquals(new LatLng(59.35, 18.10).latitude, map.getPolylines().get(0).getPoints().get(2).latitude, 1e-9);
        // The full map also carries two markers.
        assertEquals(2, map.getMarkers().size());

        // turned: the recreated screen draws the route again
        fullMap.recreate();
        GoogleMap turned = map((MapFragment) fullMap.get().getFragmentManager().findFragmentById(R.id.map));
        // The recreated screen must draw the route again by itself.
        AppHost.waitUntil("the route after turning", () -> turned.getPolylines().size() == 1);

        // a workout without a route opens an empty map
        Intent plain = new Intent().putExtra("workoutId", workout(anna, ""));
        GoogleMap empty = map((MapFragment) AppHost.launch(MapActivity.class, plain).get().getFragmentManager().findFragmentById(R.id.map));
        // Waits a fixed second, since there is nothing to wait for; after it the map must still
        // hold no markers.
        AppHost.settle(1000);
        assertEquals(0, empty.getMarkers().size());
    }

    /** Twitter connected: the share goes through the server; Facebook not connected: the connect page opens, and once connected the share asked for goes out. */
    @Test
    public void shareWorkout() throws Exception {
        // Connects one sharing service on the server before the details screen loads, so its share
        // button posts directly.
        host.server.connect("anna", "twitter");
        final String id = workout(anna, "");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Cycling");
        NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        AppHost.waitUntil("the share icons", () -> details.findViewById(R.id.share).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.share_twitter).performClick();
        // A direct share shows a "Shared" toast, and the server marks the workout as posted there.
        AppHost.waitUntil("the share done", () -> "Shared".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(anna.call("/diary/getWorkout", "workout_id", id).getBoolean("posted_to_twitter"));
        details.findViewById(R.id.share_facebook).performClick();
        // The unconnected service opens its connect page instead of sharing; the page's URL names
        // that service's connect step.
        Intent connect = JobViews.next(details, ConnectWebViewActivity.class);
        assertTrue(connect.getStringExtra("url").contains("facebookconnect"));
        // Until connected, nothing is posted to that service.
        assertFalse(anna.call("/diary/getWorkout", "workout_id", id).getBoolean("posted_to_facebook"));
        host.server.connect("anna", "facebook");
        // The connect page reports success only after the server has the connection.
        shadowOf(details).receiveResult(connect, Activity.RESULT_OK, new Intent());
        // A dimmed share button, with alpha below 0.5, is taken as the sign that the share asked
        // for earlier has gone out.
        AppHost.waitUntil("the asked share shown", () -> details.findViewById(R.id.share_facebook).getAlpha() < 0.5f);
        assertTrue(anna.call("/diary/getWorkout", "workout_id", id).getBoolean("posted_to_facebook"));
    }

    /** A share the server refuses as not connected (code 32) opens the connect page; once connected it goes through. */
    @Test
    public void shareRefusedOpensConnectPage() throws Exception {
        // The preference says the service is on, but the server has no connection, so the share
        // below is refused rather than posted.
        anna.call("/user/updatePreferences", "preferences", "[{\"key\":\"twitter\",\"value\":\"true\"}]");
        String id = workout(anna, "");
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Cycling");
        NotationDetailsActivity details = shown(open(diary, NotationDetailsActivity.class));
        AppHost.waitUntil("the share icons", () -> details.findViewById(R.id.share).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.share_twitter).performClick();
        Intent connect = JobViews.next(details, ConnectWebViewActivity.class);
        assertTrue(connect.getStringExtra("url").contains("twitterconnect"));
        // The refused share must leave the workout unposted.
        assertFalse(anna.call("/diary/getWorkout", "workout_id", id).getBoolean("posted_to_twitter"));

        // connected on the page: the user is reloaded and the share goes through
        host.server.connect("anna", "twitter");
        shadowOf(details).receiveResult(connect, Activity.RESULT_OK, new Intent());
        // Gives the screen time to reload the user after the connect result, before sharing again.
        AppHost.settle(2000);
        details.findViewById(R.id.share_twitter).performClick();
        AppHost.waitUntil("the share done", () -> "Shared".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(anna.call("/diary/getWorkout", "workout_id", id).getBoolean("posted_to_twitter"));
    }

    /** The diary menu's import lists each connected service that imports, with what it brought; the day shows it; a second import brings nothing new; turned, the dialog shows again. */
    @Test
    public void triggerImports() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        ListView list = day(diary, 0);
        // Connects an import service and queues one weight and one workout for today on it.
        host.server.connect("anna", "runkeeper");
        host.server.putServiceEntry("anna", "runkeeper", "weight", "{\"date\":\"" + today + "\",\"value\":\"81.5\"}");
        host.server.putServiceEntry("anna", "runkeeper", "workout", "{\"date\":\"" + today + "\",\"activity_id\":\"1\",\"duration\":1800}");
        // Two passes of the same import: the first must bring 2 entries, the second 0. Each count
        // is matched as the service name, a line break, then the number.
        for (String count : new String[]{"runkeeper\n2", "runkeeper\n0"}) {
            // Keeps the current dialog, so the wait recognises the import dialog as a new one.
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(diary).clickMenuItem(R.id.action_trigger_import);
            AppHost.waitUntil("the import dialog", () -> ShadowDialog.getLatestDialog() != before
                    && texts(ShadowDialog.getLatestDialog()).contains("Import complete"));
            String shown = texts(ShadowDialog.getLatestDialog());
            assertTrue(shown, shown.contains(count));
            // Both passes also require the imported run and weight to be listed on the day.
            AppHost.waitUntil("the imported entries in the day", () -> row(list, "activity", "Running") >= 0
                    && row(list, "notation_type", "weight") >= 0);
        }
        // turned: the dialog is made again with its counts
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreating the diary must rebuild the import dialog with the counts of the last import,
        // that is 0.
        diary.recreate();
        AppHost.waitUntil("the import dialog again", () -> ShadowDialog.getLatestDialog() != before
                && texts(ShadowDialog.getLatestDialog()).contains("runkeeper\n0"));
    }

    /**
     * Scans every adapter position and returns the first whose notation holds value under key, or
     * -1 if none does; each call reads the list as it is at that moment.
     */
    private static int row(ListView list, String key, String value) {
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(((Model) list.getItemAtPosition(i)).getString(key))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The GoogleMap arrives through a callback, so it is stored in a one-element array and polled
     * until set. The Object parameter accepts both the support and the framework map fragment.
     */
    private static GoogleMap map(Object fragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        OnMapReadyCallback ready = m -> map[0] = m;
        if (fragment instanceof SupportMapFragment) {
            ((SupportMapFragment) fragment).getMapAsync(ready);
        } else {
            ((MapFragment) fragment).getMapAsync(ready);
        }
        AppHost.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }
}
