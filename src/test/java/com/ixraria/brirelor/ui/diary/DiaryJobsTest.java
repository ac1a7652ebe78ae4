/*
 * Exercises the diary day view and its notation editors end to end: each test logs in through
 * DiaryViews, acts on the screens as a user would, and checks both what the day shows and what the
 * test server holds. Notations are seeded and read back through an AccountSeed signed in as the
 * same user, so changes made on the server mid-test reach the screen only when the app fetches
 * again. Several tests destroy an activity, clear BackgroundData.data and rebuild it from its
 * saved Bundle to act out a process restart. Tests that switch the network off switch it back on
 * at their end.
 */
package com.ixraria.brirelor.ui.diary;

import static com.ixraria.brirelor.ui.diary.DiaryViews.day;
import static com.ixraria.brirelor.ui.diary.DiaryViews.waitDayShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.diary.pager.OneDayFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** The diary of a day, value notations and the offline queue they use. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {

    private AppHost host;
    /**
     * Calls the server API directly as the test user, apart from the app, to seed notations and
     * read back what was saved.
     */
    private AccountSeed anna;
    /**
     * Both dates are fixed when the test instance is built, in the yyyy-MM-dd form the server
     * calls and the assertions use.
     */
    private final String today = DateTime.now().toString("yyyy-MM-dd");
    private final String yesterday = DateTime.now().minusDays(1).toString("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        anna = AccountSeed.as(host.server, "anna", "secret1");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Each read returns at most ten notations of one type on one day, enough for the one or two
     * each test saves.
     */
    private JSONArray held(String type, String date) throws Exception {
        return DiaryViews.held(anna, type, date);
    }

    /** Opens the add dialog from the diary menu, taps the type and returns the editor it starts. */
    private static Intent addNew(DiaryActivity diary, int button, Class<? extends Activity> editor) throws Exception {
        shadowOf(diary).clickMenuItem(R.id.action_add_new);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The intent is returned unlaunched, so the caller chooses how to start the editor, as a
        // plain launch or through a controller it can destroy and rebuild.
        return JobViews.next(diary, editor);
    }

    /** Opens the add dialog from the diary menu, taps the type and fills the value dialog. */
    private AlertDialog addValue(DiaryActivity diary, int button) throws Exception {
        shadowOf(diary).clickMenuItem(R.id.action_add_new);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The type's button opens a value dialog on top of the add dialog; the wait makes sure
        // that dialog is showing before the latest one is returned for filling.
        AppHost.waitUntil("the value dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The day shows its notations; another day is a tap away; menu, pull and a resume fetch news; turning keeps one diary. */
    @Test
    public void dayListBrowseAndRefresh() throws Exception {
        // Seeded on the server before the diary opens: today's weight should show at once,
        // yesterday's steps only after moving to yesterday.
        anna.call("/diary/saveWeightNotation", "date", today, "value", "72", "description", "Morning weigh-in");
        anna.call("/diary/saveStepNotation", "date", yesterday, "value", "9000", "description", "Long walk");
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        final DiaryActivity diary = controller.get();
        waitDayShows(diary, "Morning weigh-in");
        assertFalse(DiaryViews.dayTexts(diary).contains("Long walk"));

        // Taps the label in the date pager, walking up to its nearest clickable parent.
        DiaryViews.tapUp(diary.findViewById(R.id.datePager), diary.getString(R.string.Yesterday));
        waitDayShows(diary, "Long walk");

        // Each block below saves a notation on the server while the diary is open, so it can reach
        // the screen only through the refresh path under test: the menu item, a pull on the day,
        // and then a pause and resume.
        anna.call("/diary/savePulseNotation", "date", yesterday, "value", "52", "description", "Calm morning");
        shadowOf(diary).clickMenuItem(R.id.action_refresh);
        waitDayShows(diary, "Calm morning");

        anna.call("/diary/savePulseNotation", "date", yesterday, "value", "61", "description", "After the run");
        JobViews.animate();
        DiaryViews.pull(day(diary));
        waitDayShows(diary, "After the run");

        anna.call("/diary/saveStepNotation", "date", yesterday, "value", "3000", "description", "Short walk");
        controller.pause().resume();
        waitDayShows(diary, "Short walk");

        // turned: the restored days are the only ones in the container
        controller.recreate();
        int days = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            days += f instanceof OneDayFragment ? 1 : 0;
        }
        assertEquals(1, days);
    }

    /** A weight added from the diary and then edited is sent by the queue and shown after the upload. */
    @Test
    public void addAndEditWeight() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        AlertDialog dialog = addValue(diary, R.id.weight);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty value is refused with a toast, and the dialog stays open for input.
        assertEquals("Cannot save without a value!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        fill(dialog, R.id.inputNumber, "72.5");
        fill(dialog, R.id.inputComment, "Before breakfast");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitDayShows(diary, "Before breakfast");
        // The day formats the weight with two decimals, while the server keeps the typed 72.5.
        waitDayShows(diary, "72.50");
        assertEquals("72.5", held("weight", today).getJSONObject(0).getJSONObject("data").getString("value"));

        // Tapping a row opens a popup menu whose edit item reopens the value dialog.
        DiaryViews.tapRow(day(diary), "Before breakfast");
        JobViews.popupItem(diary.getString(R.string.menu_edit));
        // The first dialog can still be the latest one, so the wait asks for a different instance
        // that is showing.
        AppHost.waitUntil("the edit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("72.5", ((EditText) edit.findViewById(R.id.inputNumber)).getText().toString());
        fill(edit, R.id.inputNumber, "71");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitDayShows(diary, "71.00");
        JSONArray held = held("weight", today);
        // Still one weight notation: the edit changed the saved notation instead of adding a
        // second.
        assertEquals(1, held.length());
        assertEquals(71, held.getJSONObject(0).getJSONObject("data").getDouble("value"), 0.001);
    }

    /** The value dialog, turned with the screen, still saves its weight. */
    @Test
    public void valueDialogTurned() throws Exception {
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        final AlertDialog dialog = addValue(controller.get(), R.id.weight);
        controller.recreate();
        // recreate drops the old dialog; a new showing instance proves the dialog was restored
        // along with the activity.
        AppHost.waitUntil("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        fill(again, R.id.inputNumber, "70");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the weight on the server", () -> held("weight", today).length() == 1);
        assertEquals(70, held("weight", today).getJSONObject(0).getJSONObject("data").getDouble("value"), 0.001);
    }

    /** Steps, pulse, feeling (index and label) and injury (type, start and end from the days). */
    @Test
    public void otherValueForms() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        AlertDialog dialog = addValue(diary, R.id.step);
        fill(dialog, R.id.inputNumber, "12000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = addValue(diary, R.id.feeling);
        ((Spinner) dialog.findViewById(R.id.inputFeeling)).setSelection(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = addValue(diary, R.id.injury);
        ((Spinner) dialog.findViewById(R.id.inputType)).setSelection(1);
        fill(dialog, R.id.inputNumber, "3");
        fill(dialog, R.id.inputComment, "Sore knee");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server is read right after the day shows these texts, with no further wait, so every
        // save must be done by then.
        waitDayShows(diary, "Sore knee");
        waitDayShows(diary, "12000");

        assertEquals("12000", held("steps", today).getJSONObject(0).getJSONObject("data").getString("value"));
        JSONObject feeling = held("feeling", today).getJSONObject(0).getJSONObject("data");
        assertEquals("3", feeling.getString("value"));
        assertEquals("Good", feeling.getString("feeling"));
        JSONObject injury = held("injury", today).getJSONObject(0).getJSONObject("data");
        assertEquals("rest", injury.getString("type"));
        assertEquals(today, injury.getString("start_date"));
        // Three days with today counted as the first: starting on day d, the injury ends on day
        // d+2.
        assertEquals(DateTime.now().plusDays(2).toString("yyyy-MM-dd"), injury.getString("end_date"));
    }

    /** Types the value into the row of the measure, as named on screen. */
    private static void measure(Activity editor, String name, String value) {
        // Starts at the view showing the measure's name and climbs until an ancestor contains an
        // inputValue field; the first such ancestor is that measure's row, so the value lands
        // beside the name and not in another row.
        View row = JobViews.withText(editor.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.inputValue) == null) {
            row = (View) row.getParent();
        }
        ((EditText) row.findViewById(R.id.inputValue)).setText(value);
    }

    private MeasureEditActivity measureEditor(Intent intent) throws Exception {
        final MeasureEditActivity editor = AppHost.launch(MeasureEditActivity.class, intent).get();
        // The rows exist only after the measures load; until then no inputValue can be found.
        AppHost.waitUntil("the measures", () -> editor.findViewById(R.id.inputValue) != null);
        ((Spinner) editor.findViewById(R.id.selectSpinner)).setSelection(2); // "All"
        JobViews.animate();
        return editor;
    }

    /** Waist and hips added from the diary, then edited: one changed, one emptied. */
    @Test
    public void addAndEditMeasurements() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        // The measure button of the add dialog yields the editor intent; measureEditor launches it
        // and waits for its rows.
        MeasureEditActivity editor = measureEditor(addNew(diary, R.id.measure, MeasureEditActivity.class));
        measure(editor, "Waist", "82");
        measure(editor, "Hips", "98.5");
        shadowOf(editor).clickMenuItem(R.id.save);
        AppHost.waitUntil("the measures on the server", () -> held("measure", today).length() == 1);
        JSONArray measures = held("measure", today).getJSONObject(0).getJSONObject("data").getJSONArray("measures");
        assertEquals(2, measures.length());
        waitDayShows(diary, "Waist");

        DiaryViews.pressRow(day(diary), "Waist");
        JobViews.popupItem(diary.getString(R.string.menu_edit));
        editor = measureEditor(JobViews.next(diary, MeasureEditActivity.class));
        measure(editor, "Waist", "80");
        // Emptying the field removes that measure from the notation, so the server is expected to
        // keep one entry.
        measure(editor, "Hips", "");
        shadowOf(editor).clickMenuItem(R.id.save);
        AppHost.waitUntil("the edit on the server", () -> held("measure", today).getJSONObject(0).getJSONObject("data")
                .getJSONArray("measures").length() == 1);
        JSONObject waist = held("measure", today).getJSONObject(0).getJSONObject("data").getJSONArray("measures").getJSONObject(0);
        // Only the emptied Hips entry is gone; the remaining entry is checked by its measure_id
        // and its new value.
        assertEquals(8, waist.getInt("measure_id"));
        assertEquals(80, waist.getDouble("value"), 0.001);
    }

    /** Without the network and with no measures kept, the editor says so and closes. */
    @Test
    public void measuresUnavailable() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        Intent intent = addNew(diary, R.id.measure, MeasureEditActivity.class);
        // The network is cut after the intent is taken, so the add dialog ran online and only the
        // editor's own load runs offline.
        DiaryViews.network(false);
        final MeasureEditActivity editor = AppHost.launch(MeasureEditActivity.class, intent).get();
        // With nothing kept to show, the editor is expected to finish itself after an Error toast.
        AppHost.waitUntil("the editor to close", editor::isFinishing);
        assertEquals(editor.getString(R.string.Error), ShadowToast.getTextOfLatestToast());
        DiaryViews.network(true);
    }

    /** The measure editor restored in a new process loads the measurements again. */
    @Test
    public void measureEditorRestored() throws Exception {
        // Saved on the server only, so the editor must load the notation by the id passed in its
        // intent.
        anna.call("/diary/saveMeasureNotation", "date", today, "measures", "[{\"measure_id\":8,\"value\":82}]");
        Intent intent = new Intent().putExtra("id", String.valueOf(held("measure", today).getJSONObject(0).getJSONObject("data").getInt("id")));
        // Logs the app in; the intent it returns is not needed, since the editor is launched
        // directly.
        AppHost.logIn("anna", "secret1");
        ActivityController<MeasureEditActivity> controller = AppHost.launch(MeasureEditActivity.class, intent);
        AppHost.waitUntil("the measures", () -> controller.get().findViewById(R.id.inputValue) != null);
        Bundle state = new Bundle();
        // Runs the teardown in Android's order and captures the state Bundle the system would keep
        // across process death.
        controller.pause().saveInstanceState(state).stop().destroy();
        BackgroundData.data.clear(); // the process is gone
        // Rebuilds the editor through the full restore sequence with the saved Bundle; showing 82
        // again means it reloaded the measurements rather than reading the cleared in-memory data.
        final MeasureEditActivity editor = Robolectric.buildActivity(MeasureEditActivity.class, intent)
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible().get();
        AppHost.waitUntil("the measures again", () -> editor.findViewById(R.id.inputValue) != null);
        assertTrue(AppHost.visibleTexts(editor.getWindow().getDecorView()).contains("82"));
    }

    private static Uri picture(int width, int height) throws Exception {
        // Writes a blank PNG of the given size into the app's cache, so the picker result points
        // at a real file.
        File file = File.createTempFile("picked", ".png", AppHost.context().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps "add image" and picks the picture in the gallery. */
    private static void pick(Activity editor, Uri picture) {
        editor.findViewById(R.id.addImage).performClick();
        // The gallery chooser never runs; its intent is answered with RESULT_OK and the file Uri
        // as the picked data.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static void imageMenu(Activity editor, int row, String item) throws Exception {
        JobViews.animate();
        // getChildAt indexes the laid-out children, which matches the adapter position only while
        // the list is scrolled to its top.
        ListView images = editor.findViewById(R.id.imageList);
        images.performItemClick(images.getChildAt(row), row, row);
        JobViews.popupItem(item);
    }

    /** Two pictures picked, the first rotated right, the other deleted; the upload keeps the rotated one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageNotation() throws Exception {
        // Native graphics mode makes Bitmap encode and decode real pixels, which the size check on
        // the uploaded image needs.
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        final ImageNotationEditActivity editor = AppHost.launch(ImageNotationEditActivity.class,
                addNew(diary, R.id.image, ImageNotationEditActivity.class)).get();
        AppHost.waitUntil("the editor", () -> editor.findViewById(R.id.addImage) != null);
        pick(editor, picture(1200, 900));
        pick(editor, picture(400, 300));
        // Both menu actions target the first row; the assertions below expect the kept picture to
        // be the rotated, portrait one.
        imageMenu(editor, 0, editor.getString(R.string.menu_rotate_right));
        imageMenu(editor, 0, editor.getString(R.string.menu_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JobViews.animate();
        ((EditText) editor.findViewById(R.id.inputComment)).setText("Progress photo");
        shadowOf(editor).clickMenuItem(R.id.save);

        AppHost.waitUntil("the image on the server", () -> held("image", today).length() == 1);
        JSONObject image = held("image", today).getJSONObject(0).getJSONObject("data");
        assertEquals("Progress photo", image.getString("description"));
        JSONArray pictures = image.getJSONArray("images");
        assertEquals(1, pictures.length());
        // The stored file is fetched from its large_url and decoded: 450x600 is an upright 3:4
        // shape, which neither picked picture had before a rotation.
        try (InputStream in = new URL(pictures.getJSONObject(0).getString("large_url")).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            assertEquals("450x600", stored.getWidth() + "x" + stored.getHeight());
        }
        waitDayShows(diary, "Progress photo");
    }

    /** A picture picked while the process was gone (the picker open) lands in the new notation. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickAfterRestart() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        Intent intent = addNew(diary, R.id.image, ImageNotationEditActivity.class);
        ActivityController<ImageNotationEditActivity> controller = AppHost.launch(ImageNotationEditActivity.class, intent);
        controller.get().findViewById(R.id.addImage).performClick();
        // The request code is kept so the result can be delivered to the rebuilt activity, as if
        // the picker returned after the restart.
        int request = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        BackgroundData.data.clear(); // the process is gone
        controller = Robolectric.buildActivity(ImageNotationEditActivity.class, intent)
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        // One row in the list means the result reached the restored editor and was added to the
        // new notation.
        shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(picture(400, 300)));
        JobViews.animate();
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.imageList)).getCount());
    }

    /** A weight typed in pounds (the user's unit) is sent as kilograms. */
    @Test
    public void poundsSentAsKilograms() throws Exception {
        // Sets the user's weight unit to pounds on the server before the diary opens and reads it.
        anna.call("/user/updatePreferences", "preferences", "[{\"key\":\"unit_weight\",\"value\":\"lbs\"}]");
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        AlertDialog dialog = addValue(diary, R.id.weight);
        fill(dialog, R.id.inputNumber, "160");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the weight on the server", () -> held("weight", today).length() == 1);
        // 160 lb × 0.45359237 kg/lb = 72.57 kg; the 0.01 tolerance absorbs rounding of the stored
        // value.
        assertEquals(72.57, held("weight", today).getJSONObject(0).getJSONObject("data").getDouble("value"), 0.01);
    }

    /** Offline, the editors that need the network stay shut: images from the add dialog, new activity types. */
    @Test
    public void onlineOnlyEditorsStayShutOffline() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        shadowOf(diary).clickMenuItem(R.id.action_add_new);
        // The network goes off only after the add dialog is open, so the check happens when a type
        // is tapped.
        DiaryViews.network(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.image).performClick();
        assertEquals(diary.getString(R.string.To_add_photos_you_need_an_internet_connection), ShadowToast.getTextOfLatestToast());
        // The image editor is refused with a toast, and the add dialog stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.workout).performClick();
        // The activity picker itself still opens offline; only creating a new activity type is
        // blocked, and it starts nothing.
        Activity add = AppHost.launch(AddWorkoutActivity.class, JobViews.next(diary, AddWorkoutActivity.class)).get();
        shadowOf(add).clickMenuItem(R.id.create);
        assertEquals(diary.getString(R.string.You_need_an_internet_connection_to_create_activities), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(add).getNextStartedActivity());
        DiaryViews.network(true);
    }
}
