/*
 * Drives the diary's offline queue end to end under Robolectric, with a local server and one
 * registered account set up before each case. Each case saves entries while the network is off,
 * while the server is unreachable, or after the server has lost the workout. It then checks what
 * the day list shows and what the server holds for today. The helpers held and openEditor only
 * wrap DiaryViews calls, and both need the host and account seed from setUp, so they can run only
 * inside a case.
 */
package com.ixraria.brirelor.ui.diary;

import static com.ixraria.brirelor.ui.diary.DiaryViews.waitDayShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.WorkoutEditActivity;

import java.net.ServerSocket;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.AccountSeed;

/** The offline queue as the diary tests use it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {

    private AppHost host;
    private AccountSeed anna;
    /**
     * Computed once per instance in yyyy-MM-dd form and passed to held, so every server query in a
     * case asks about the same day.
     */
    private final String today = DateTime.now().toString("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        anna = AccountSeed.as(host.server, "anna", "secret1");
    }

    @After
    public void tearDown() {
        // Turns the network back on before stopping the host, so a case that fails while offline
        // does not leave the network off.
        DiaryViews.network(true);
        host.stop();
    }

    private JSONArray held(String type) throws Exception {
        return DiaryViews.held(anna, type, today);
    }

    /**
     * Waits for the editor to finish loading before returning, so fields looked up by id already
     * hold the loaded workout rather than empty views.
     */
    private static WorkoutEditActivity openEditor(AddWorkoutActivity add) throws Exception {
        WorkoutEditActivity editor = DiaryViews.open(add, WorkoutEditActivity.class);
        DiaryViews.waitLoaded(editor);
        return editor;
    }

    /** Steps and a workout saved offline stay queued (the workout shows on its day) and are sent when the network is back. */
    @Test
    public void offlineSavesAreSentWhenTheNetworkIsBack() throws Exception {
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        DiaryActivity diary = controller.get();
        AddWorkoutActivity add = DiaryViews.picker(diary);
        DiaryViews.pick(add, "Walk", "Walking");
        WorkoutEditActivity editor = openEditor(add);
        ((EditText) editor.findViewById(R.id.inputTimeMinutes)).setText("50");
        ((EditText) editor.findViewById(R.id.inputComment)).setText("Walk in the rain");

        // With the network off, the save below and the steps dialog cannot upload, so both entries
        // have to wait in the local queue.
        DiaryViews.network(false);
        shadowOf(editor).clickMenuItem(R.id.save);
        shadowOf(diary).clickMenuItem(R.id.action_add_new);
        // The latest dialog is the add menu opened on the line above; its step button opens a
        // second, alert dialog that is awaited next.
        ShadowDialog.getLatestDialog().findViewById(R.id.step).performClick();
        AppHost.waitUntil("the steps dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog steps = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) steps.findViewById(R.id.inputNumber)).setText("8000");
        steps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pausing and resuming the diary makes it reload its day, which is how the queued workout
        // comes to be listed.
        controller.pause().resume();
        waitDayShows(diary, "Walk in the rain");
        AppHost.settle(500);
        // After a short settle the server must still hold neither a workout nor steps for today,
        // so the sum of both list lengths must be 0.
        assertEquals(0, held("workout").length() + held("steps").length());

        DiaryViews.network(true);
        AppHost.waitUntil("both on the server", () -> held("workout").length() == 1 && held("steps").length() == 1);
        // The 50 minutes typed are sent as seconds: 50 × 60 = 3000.
        assertEquals(3000, held("workout").getJSONObject(0).getJSONObject("data").getInt("duration"));
        waitDayShows(diary, "8000");
    }

    /** A workout whose upload finds the server unreachable shows the error under its item on the day. */
    @Test
    public void failedUploadShowsUnderItsItem() throws Exception {
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        DiaryActivity diary = controller.get();
        AddWorkoutActivity add = DiaryViews.picker(diary);
        DiaryViews.pick(add, "Run", "Running");
        WorkoutEditActivity editor = openEditor(add);
        ((EditText) editor.findViewById(R.id.inputTimeMinutes)).setText("40");
        ((EditText) editor.findViewById(R.id.inputComment)).setText("Tempo run");
        SharedPreferences settings = AppHost.context().getSharedPreferences("settings", Context.MODE_PRIVATE);
        int closed;
        // Port 0 lets the system pick a free port, and the try block closes the socket at once, so
        // nothing listens on that port and a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // commit writes synchronously, so the save below already reads the unreachable API URL.
        settings.edit().putString("api-url", "http://127.0.0.1:" + closed).commit();
        shadowOf(editor).clickMenuItem(R.id.save);
        AppHost.settle(2000);
        // The real URL is restored after the failed attempt, so the reload that follows reaches
        // the server while the error stays attached to the item.
        settings.edit().putString("api-url", host.server.url()).commit();
        controller.pause().resume();
        waitDayShows(diary, "Tempo run");
        waitDayShows(diary, "Connection refused");
        // The refused upload must leave the server with no workout for today.
        assertEquals(0, held("workout").length());
    }

    /** An edit the server refuses (the workout was deleted on another device) shows its error under the item. */
    @Test
    public void refusedEditShowsUnderItsItem() throws Exception {
        // Creates the workout directly on the server and keeps the id the server assigned, so it
        // can be deleted behind the editor's back.
        String id = anna.call("/v2/workout", "object", "{\"activity_id\":\"1\",\"duration\":1800,\"date\":\"" + today
                + "\",\"comment\":\"Easy run\"}").getString("id");
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        DiaryActivity diary = controller.get();
        waitDayShows(diary, "Easy run");
        DiaryViews.pressRow(DiaryViews.day(diary), "Easy run");
        com.ixraria.brirelor.ui.JobViews.popupItem(diary.getString(R.string.menu_edit));
        WorkoutEditActivity editor = DiaryViews.open(diary, WorkoutEditActivity.class);
        DiaryViews.waitLoaded(editor);
        // Deleting after the editor has loaded means the save below sends an edit for an id the
        // server no longer has.
        anna.call("/diary/deleteWorkout", "workout_id", id);
        ((EditText) editor.findViewById(R.id.inputComment)).setText("Easy run, edited");
        shadowOf(editor).clickMenuItem(R.id.save);
        controller.pause().resume();
        // The server's refusal text must be listed on the day under the edited item.
        waitDayShows(diary, "Incorrect id param");
    }
}
