/*
 * Drives adding and editing workouts through the diary screens under Robolectric, then polls the
 * local server to check what was saved for today. Each case starts a host with one registered
 * account. Activities opened by another activity are not run on their own: the case takes the
 * intent from JobViews.next, launches the screen itself, and hands results back with
 * receiveResult, in the order Android would. The helpers share the account seed and today's date;
 * waitWorkouts, waitKcal and editIntent seed nothing and only read or navigate.
 */
package com.ixraria.brirelor.ui.diary;

import static com.ixraria.brirelor.ui.diary.DiaryViews.day;
import static com.ixraria.brirelor.ui.diary.DiaryViews.held;
import static com.ixraria.brirelor.ui.diary.DiaryViews.open;
import static com.ixraria.brirelor.ui.diary.DiaryViews.pick;
import static com.ixraria.brirelor.ui.diary.DiaryViews.picker;
import static com.ixraria.brirelor.ui.diary.DiaryViews.type;
import static com.ixraria.brirelor.ui.diary.DiaryViews.waitLoaded;
import static com.ixraria.brirelor.ui.diary.DiaryViews.waitDayShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.addworkout.CreateNewActivityActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.WorkoutEditActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.cardiogym.CardioGymEditActivityActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise.CreateNewExerciseActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise.StrengthEditExerciseListActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise.StrengthEditMuscleGroupListActivity;
import com.ixraria.uilib.pickers.radial.RadialDurationPickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** Adding a workout, the generic, strength and cardio-gym editors. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {

    private AppHost host;
    private AccountSeed anna;
    /**
     * Fixed once per instance in yyyy-MM-dd form; every server query and seeded workout uses this
     * same string.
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
        host.stop();
    }

    private JSONArray workouts() throws Exception {
        return held(anna, "workout", today);
    }

    /**
     * Polls until exactly count workouts exist for today, then returns the data object of the last
     * one, at index count - 1. A count of 0 would wait for an empty list and then fail on index
     * -1.
     */
    private JSONObject waitWorkouts(final int count) throws Exception {
        AppHost.waitUntil(count + " workouts on the server", () -> workouts().length() == count);
        return workouts().getJSONObject(count - 1).getJSONObject("data");
    }

    /** Search and pick an activity, save the new workout; create an activity type and find it in the list. */
    @Test
    public void addWorkoutAndCreateActivity() throws Exception {
        DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        AddWorkoutActivity add = picker(diary);
        pick(add, "Cyc", "Cycling");
        WorkoutEditActivity editor = open(add, WorkoutEditActivity.class);
        waitLoaded(editor);
        // Saving without a time shows a toast and must keep the editor open.
        shadowOf(editor).clickMenuItem(R.id.save); // no time yet: refused
        assertEquals(editor.getString(R.string.You_need_to_enter_time_to_be_able_to_save), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        type(editor, R.id.inputTimeMinutes, "45");
        shadowOf(editor).clickMenuItem(R.id.save);
        assertTrue(editor.isFinishing());
        JSONObject saved = waitWorkouts(1);
        assertEquals("Cycling", saved.getString("activity"));
        // The 45 minutes typed are stored as seconds: 45 × 60 = 2700.
        assertEquals(2700, saved.getInt("duration"));
        assertEquals(today, saved.getString("date"));

        add = picker(diary);
        shadowOf(add).clickMenuItem(R.id.create);
        CreateNewActivityActivity create = open(add, CreateNewActivityActivity.class);
        final Spinner icons = (Spinner) create.findViewById(R.id.iconSpinner);
        // The icon spinner is filled asynchronously, so the name and burn level are set only once
        // it has an adapter.
        AppHost.waitUntil("the icons", () -> icons.getAdapter() != null);
        type(create, R.id.name, "Kayaking");
        ((Spinner) create.findViewById(R.id.burnLevelSpinner)).setSelection(2);
        shadowOf(create).clickMenuItem(R.id.save);
        // Saving the new activity type starts a fresh picker, which is launched and loaded so the
        // new type can be searched like any other.
        add = DiaryViews.loadedPicker(JobViews.next(create, AddWorkoutActivity.class));
        pick(add, "Kay", "Kayaking");
        Intent edit = JobViews.next(add, WorkoutEditActivity.class);
        // The editor intent for the new type carries a Model whose type is "cardio".
        assertEquals("cardio", ((Model) edit.getSerializableExtra("model")).getString("type"));
    }

    /** A run edited from the day: duration by the picker, distance, kcal, intensity, pulse, track. */
    @Test
    public void editGenericWorkout() throws Exception {
        // Seeds a 1800-second run on the server so the editor opens an existing workout rather
        // than a new one.
        anna.call("/v2/workout", "object", "{\"activity_id\":\"1\",\"duration\":1800,\"date\":\"" + today + "\",\"comment\":\"Easy run\"}");
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        DiaryActivity diary = controller.get();
        waitDayShows(diary, "Easy run");
        DiaryViews.pressRow(day(diary), "Easy run");
        JobViews.popupItem(diary.getString(R.string.menu_edit));
        WorkoutEditActivity editor = open(diary, WorkoutEditActivity.class);
        waitLoaded(editor);

        editor.findViewById(R.id.timeTextView).performClick();
        // Gives the picker dialog time to attach before its fragment is searched for.
        AppHost.settle(100);
        RadialDurationPickerDialog picker = null;
        // The duration picker sits in the child fragment manager of one of the editor's fragments
        // under the tag FRAG_TAG_TIME_PICKER, so every top-level fragment is checked. If none
        // holds it, picker stays null and the next call throws.
        for (android.support.v4.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getChildFragmentManager().findFragmentByTag("FRAG_TAG_TIME_PICKER") != null) {
                picker = (RadialDurationPickerDialog) f.getChildFragmentManager().findFragmentByTag("FRAG_TAG_TIME_PICKER");
            }
        }
        // The three selections must add up to 1 hour, 5 minutes and 30 seconds, as the text
        // asserted below shows. That is 3600 + 300 + 30 = 3930 seconds, the duration the server is
        // polled for.
        picker.onValueSelected(RadialTimePickerDialog.HOUR_INDEX, 1, true);
        picker.onValueSelected(RadialTimePickerDialog.MINUTE_INDEX, 5, true);
        picker.onValueSelected(RadialTimePickerDialog.MINUTE_INDEX, 30, false);
        picker.getView().findViewById(R.id.done_button).performClick();
        assertEquals("1:05:30", ((TextView) editor.findViewById(R.id.timeTextView)).getText().toString());
        type(editor, R.id.inputDistance, "10.5");
        type(editor, R.id.inputKcal, "650");
        ((Spinner) editor.findViewById(R.id.inputIntensity)).setSelection(2);
        type(editor, R.id.inputPulseAvg, "150");
        type(editor, R.id.inputPulseMax, "178");
        ((Spinner) editor.findViewById(R.id.inputTrack)).setSelection(2);
        shadowOf(editor).clickMenuItem(R.id.save);

        // The server already holds the old 1800-second workout, so waitWorkouts(1) alone would
        // return before the edit lands; waiting for 3930 seconds first makes the assertions read
        // the edited data.
        AppHost.waitUntil("the edit on the server", () -> workouts().getJSONObject(0).getJSONObject("data").getInt("duration") == 3930);
        JSONObject saved = waitWorkouts(1);
        assertEquals(10.5, saved.getDouble("distance"), 0.001);
        assertEquals(650, saved.getInt("kcal"));
        assertEquals("high", saved.getString("intensity"));
        assertEquals(150, saved.getInt("pulse_average"));
        assertEquals(178, saved.getInt("pulse_max"));
        assertEquals(2, saved.getInt("track_id"));
        // Resuming makes the diary reload its day; the distance of 10.5 is then shown with two
        // decimals.
        controller.pause().resume();
        waitDayShows(diary, "Distance: 10.50km");
    }

    /** Two machines in one cardio-gym workout; each entry's save and Back hand it back to the list; no time, no save. */
    @Test
    public void cardioGymWithTwoMachines() throws Exception {
        DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        AddWorkoutActivity add = picker(diary);
        pick(add, "Tread", "Treadmill");
        CardioGymEditWorkoutActivity gym = open(add, CardioGymEditWorkoutActivity.class);
        // The gym screen immediately asks for an entry screen; its intent is taken and launched by
        // hand, with the result handed back on the line after the save.
        Intent entry = JobViews.next(gym, CardioGymEditActivityActivity.class);
        CardioGymEditActivityActivity machine = AppHost.launch(CardioGymEditActivityActivity.class, entry).get();
        waitLoaded(machine);
        shadowOf(machine).clickMenuItem(R.id.save);
        // The first save has no time yet, so the entry screen must stay open.
        assertFalse(machine.isFinishing());
        type(machine, R.id.inputTimeMinutes, "20");
        shadowOf(machine).clickMenuItem(R.id.save);
        assertTrue(machine.isFinishing());
        // Passes the entry's result code back to the gym screen as its activity result; no result
        // intent is needed for the list to pick it up.
        shadowOf(gym).receiveResult(entry, shadowOf(machine).getResultCode(), null);

        JobViews.tap(gym.getWindow().getDecorView(), "Add activity");
        entry = JobViews.next(gym, CardioGymEditActivityActivity.class);
        machine = AppHost.launch(CardioGymEditActivityActivity.class, entry).get();
        waitLoaded(machine);
        // Looks up the rowing machine by the name of each spinner item; if no item matches, the
        // selection stays where it was.
        Spinner machines = (Spinner) machine.findViewById(R.id.inputActivity);
        for (int i = 0; i < machines.getCount(); i++) {
            if ("Rowing machine".equals(((Model) machines.getItemAtPosition(i)).getString("name"))) {
                machines.setSelection(i);
            }
        }
        type(machine, R.id.inputTimeMinutes, "15");
        // Back, like save, must finish the entry screen and hand the entry back.
        machine.onBackPressed();
        assertTrue(machine.isFinishing());
        shadowOf(gym).receiveResult(entry, shadowOf(machine).getResultCode(), null);
        AppHost.settle(300);
        String list = DiaryViews.shown(gym);
        // The list must show both machines and the 15 minutes of the second one.
        assertTrue(list, list.contains("Treadmill") && list.contains("Rowing machine") && list.contains("15"));

        DiaryViews.tapRow(gym.getWindow().getDecorView(), "Rowing machine"); // reopened, then cancelled: kept
        entry = JobViews.next(gym, CardioGymEditActivityActivity.class);
        machine = AppHost.launch(CardioGymEditActivityActivity.class, entry).get();
        waitLoaded(machine);
        // Up navigation through android.R.id.home cancels the reopened entry; the assertion below
        // checks the entry is still listed afterwards.
        shadowOf(machine).clickMenuItem(android.R.id.home);
        assertTrue(machine.isFinishing());
        shadowOf(gym).receiveResult(entry, shadowOf(machine).getResultCode(), null);
        AppHost.settle(300);
        list = DiaryViews.shown(gym);
        assertTrue(list, list.contains("Rowing machine"));

        // A single save of the whole gym workout uploads both entries as one workout.
        shadowOf(gym).clickMenuItem(R.id.save);
        JSONObject saved = waitWorkouts(1);
        AppHost.settle(500);
        // Checks again after a pause that the save produced exactly one workout, not one per
        // entry.
        assertEquals(1, workouts().length());
        assertEquals("cardiogym", saved.getString("type"));
        assertEquals(2, saved.getJSONArray("cardiogym_activities").length());
        // The two entries sum to 20 + 15 = 35 minutes, saved as 35 × 60 = 2100 seconds.
        assertEquals(2100, saved.getInt("duration"));
    }

    /** Opens the editor of the day's workout with the comment from the diary's context menu. */
    private Intent editIntent(String comment) throws Exception {
        // Returns the editor intent without launching it, so callers can choose how to run the
        // editor, for instance through a controller that is recreated.
        DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        waitDayShows(diary, comment);
        DiaryViews.pressRow(day(diary), comment);
        JobViews.popupItem(diary.getString(R.string.menu_edit));
        return JobViews.next(diary, WorkoutEditActivity.class);
    }

    private void waitKcal(final int kcal) throws Exception {
        // optInt yields 0 when kcal is absent, so a wait for 0 would pass before any save.
        AppHost.waitUntil(kcal + " kcal on the server", () -> workouts().getJSONObject(0).getJSONObject("data").optInt("kcal") == kcal);
    }

    /** A run with a route and no track, edited, keeps its route and gets no track. */
    @Test
    public void editKeepsRouteWithoutTrack() throws Exception {
        // Seeds a run that has a route image URL and no track, so the edit below can show whether
        // either changes.
        anna.call("/v2/workout", "object", "{\"activity_id\":\"1\",\"duration\":1800,\"date\":\"" + today
                + "\",\"comment\":\"Route run\",\"route_image_url\":\"http://example.com/route.png\"}");
        WorkoutEditActivity editor = AppHost.launch(WorkoutEditActivity.class, editIntent("Route run")).get();
        waitLoaded(editor);
        type(editor, R.id.inputKcal, "300");
        shadowOf(editor).clickMenuItem(R.id.save);
        waitKcal(300);
        JSONObject saved = workouts().getJSONObject(0).getJSONObject("data");
        assertEquals("http://example.com/route.png", saved.optString("route_image_url"));
        // The saved data must not gain a track key.
        assertFalse(saved.toString(), saved.has("track"));
    }

    /** The editor turned while it loads, and again after an edit, keeps the workout and the edit. */
    @Test
    public void editorTurnedAndRestored() throws Exception {
        anna.call("/v2/workout", "object", "{\"activity_id\":\"1\",\"duration\":1800,\"date\":\"" + today + "\",\"comment\":\"Easy run\"}");
        Intent intent = editIntent("Easy run");
        ActivityController<WorkoutEditActivity> controller = AppHost.launch(WorkoutEditActivity.class, intent);
        // Recreated before the workout has loaded, the editor must still fill itself once loading
        // ends.
        controller.recreate(); // before the workout has loaded
        waitLoaded(controller.get());
        assertEquals("Easy run", ((TextView) controller.get().findViewById(R.id.inputComment)).getText().toString());
        type(controller.get(), R.id.inputKcal, "500");
        // The typed kcal must survive the second recreate.
        controller.recreate(); // the edit is kept
        waitLoaded(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.save);
        waitKcal(500);
        // The comment loaded at the start must still be sent with the edit.
        assertEquals("Easy run", workouts().getJSONObject(0).getJSONObject("data").getString("comment"));
    }

    /**
     * Seeds a strength workout with exercise 201 done at 60 × 10 reps, and opens its editor from
     * the day's context menu.
     */
    private StrengthEditActivity strengthEditor() throws Exception {
        anna.call("/v2/workout", "object", "{\"activity_id\":\"6\",\"duration\":2400,\"date\":\"" + today
                + "\",\"comment\":\"Gym day\",\"strength_exercises\":[{\"id\":201,\"name\":\"Bench press\",\"group\":"
                + "{\"name\":\"Chest\",\"raw_name\":\"chest\",\"id\":1}}],\"workout_order\":[{\"type\":\"exercise\","
                + "\"data\":{\"exercise_id\":201,\"weight\":60,\"reps\":10,\"execution_type\":\"reps\"}}]}");
        DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        waitDayShows(diary, "Gym day");
        DiaryViews.pressRow(day(diary), "Gym day");
        JobViews.popupItem(diary.getString(R.string.menu_edit));
        StrengthEditActivity editor = open(diary, StrengthEditActivity.class);
        waitLoaded(editor);
        return editor;
    }

    /** Launches the list screen and waits for its rows. */
    private static Activity listed(Class<? extends Activity> type, Intent intent) throws Exception {
        // Launches the list screen, then polls until its list view exists and has more than one
        // row; a list with one row or none counts as not yet loaded.
        final Activity a = AppHost.launch(type, intent).get();
        AppHost.waitUntil("the list", () -> JobViews.findList(a.getWindow().getDecorView()) != null
                && JobViews.findList(a.getWindow().getDecorView()).getCount() > 1);
        return a;
    }

    /**
     * Waits for a showing alert dialog, fills weight and value, and confirms it. The dialog is
     * returned so a caller can tell a later dialog apart from it.
     */
    private static AlertDialog setDialog(String weight, String value) throws Exception {
        AppHost.waitUntil("the set dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog set = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) set.findViewById(R.id.weightEditText)).setText(weight);
        ((EditText) set.findViewById(R.id.valueEditText)).setText(value);
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return set;
    }

    /** A set's weight changed in its dialog, an exercise added from a muscle group's list, saved. */
    @Test
    public void editStrengthWorkout() throws Exception {
        StrengthEditActivity editor = strengthEditor();
        // Tapping the seeded exercise opens its set dialog; 65 and 8 replace the seeded 60 and 10.
        DiaryViews.tapUp(editor.findViewById(R.id.exercises), "Bench press");
        AlertDialog first = setDialog("65", "8");
        editor.findViewById(R.id.add_exercise_button).performClick();
        Intent groups = JobViews.next(editor, StrengthEditMuscleGroupListActivity.class);
        Activity groupList = listed(StrengthEditMuscleGroupListActivity.class, groups);
        DiaryViews.tapRow(groupList.getWindow().getDecorView(), "Legs");
        Intent exercises = JobViews.next(groupList, StrengthEditExerciseListActivity.class);
        Activity list = listed(StrengthEditExerciseListActivity.class, exercises);
        DiaryViews.tapRow(list.getWindow().getDecorView(), "Squats");
        assertTrue(list.isFinishing());
        // Results are passed back by hand along the chain: the exercise list finishes with its
        // pick, the group list forwards it and finishes, and the editor receives it.
        shadowOf(groupList).receiveResult(exercises, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(groupList.isFinishing());
        shadowOf(editor).receiveResult(groups, Activity.RESULT_OK, shadowOf(groupList).getResultIntent());
        // The latest dialog would still be the first one until the new set's dialog appears, so
        // the wait compares against it.
        AppHost.waitUntil("the new set dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        setDialog("80", "12");
        AppHost.settle(200);
        assertTrue(DiaryViews.shown(editor).contains("Squats"));
        shadowOf(editor).clickMenuItem(R.id.save);

        // Waits until workout_order holds two sets, the edited one and the added one.
        AppHost.waitUntil("the exercises on the server", () -> workouts().getJSONObject(0).getJSONObject("data")
                .getJSONArray("workout_order").length() == 2);
        JSONObject saved = workouts().getJSONObject(0).getJSONObject("data");
        String sets = "";
        // Builds one "id:weightxreps " token per set in workout_order order, so the expected
        // string checks ids, weights, reps and order at once.
        for (int i = 0; i < 2; i++) {
            JSONObject set = saved.getJSONArray("workout_order").getJSONObject(i).getJSONObject("data");
            sets += set.getInt("exercise_id") + ":" + set.getInt("weight") + "x" + set.getInt("reps") + " ";
        }
        assertEquals("201:65x8 251:80x12 ", sets);
        // The added exercise also has to be listed among the workout's strength exercises.
        assertEquals(2, saved.getJSONArray("strength_exercises").length());
    }

    /** A new exercise created from a group's list is kept by the server and handed back as the pick. */
    @Test
    public void createStrengthExercise() throws Exception {
        StrengthEditActivity editor = strengthEditor();
        editor.findViewById(R.id.add_exercise_button).performClick();
        Activity groupList = listed(StrengthEditMuscleGroupListActivity.class, JobViews.next(editor, StrengthEditMuscleGroupListActivity.class));
        DiaryViews.tapRow(groupList.getWindow().getDecorView(), "Legs");
        Activity list = listed(StrengthEditExerciseListActivity.class, JobViews.next(groupList, StrengthEditExerciseListActivity.class));
        shadowOf(list).clickMenuItem(R.id.create);
        Intent createIntent = JobViews.next(list, CreateNewExerciseActivity.class);
        // The create form is opened for the group tapped, passed as its raw name.
        assertEquals("legs", createIntent.getStringExtra("raw_name"));
        final Activity create = AppHost.launch(CreateNewExerciseActivity.class, createIntent).get();
        AppHost.waitUntil("the groups", () -> ((Spinner) create.findViewById(R.id.groupSpinner)).getAdapter() != null);
        type(create, R.id.name, "Split squat");
        shadowOf(create).clickMenuItem(R.id.save);
        // The form finishes only after its save is done, so the wait also waits for the server.
        AppHost.waitUntil("the exercise saved", create::isFinishing);
        shadowOf(list).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertTrue(list.isFinishing());
        Model picked = (Model) shadowOf(list).getResultIntent().getSerializableExtra("selected_exercise");
        assertEquals("Split squat", picked.getString("name"));
        // The newly created exercise is taken as the last one in the legs list of the user's
        // resources, and its id must equal the exercise_id the list handed back.
        JSONArray legs = anna.call("/user/getResources").getJSONObject("strength_exercises").getJSONArray("legs");
        JSONObject made = legs.getJSONObject(legs.length() - 1);
        assertEquals("Split squat", made.getString("name"));
        assertEquals(made.getString("id"), picked.getString("exercise_id"));
    }

    /** The exercise form saved while its muscle groups could not be had asks to wait and stays open. */
    @Test
    public void createBeforeGroupsLoaded() throws Exception {
        AppHost.logIn("anna", "secret1");
        // Stopping the server after login means the form cannot load its muscle groups.
        host.server.stop();
        Activity create = AppHost.launch(CreateNewExerciseActivity.class, new Intent().putExtra("raw_name", "legs")).get();
        AppHost.settle(300);
        type(create, R.id.name, "Split squat");
        shadowOf(create).clickMenuItem(R.id.save);
        // A save before the groups are loaded must show the please-wait toast and keep the form
        // open.
        assertEquals(create.getString(R.string.Please_wait), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }
}
