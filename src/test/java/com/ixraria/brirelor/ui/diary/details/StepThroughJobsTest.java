/*
 * Robolectric tests that drive the diary screens against a server that AppHost runs inside the
 * test, each starting from a fresh account for anna. setUp starts the host and registers the
 * account, and tearDown stops the host, so every test begins with new state. A test opens the
 * diary, picks a workout, acts on the details screen, the step-through wizard or the strength
 * editor, and then checks the result two ways: through views and toasts, and by asking the server
 * for the workout's status with workoutOn. The helpers page, text, seconds and field read the
 * current wizard page, advance the timer and reach private state.
 */
package com.ixraria.brirelor.ui.diary.details;

import static com.ixraria.brirelor.ui.diary.details.DiaryPath.day;
import static com.ixraria.brirelor.ui.diary.details.DiaryPath.open;
import static com.ixraria.brirelor.ui.diary.details.DiaryPath.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.StepTroughWizardActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.StrengthEditActivity;

import java.lang.reflect.Field;
import java.time.Duration;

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

/** Perform a planned workout of the coach program, step into it, and the step-through wizard. */
@RunWith(RobolectricTestRunner.class)
public class StepThroughJobsTest {

    /**
     * Created anew in each setUp and stopped in tearDown; its server is where the test account is
     * registered.
     */
    private AppHost host;
    /**
     * Calls the server API directly as anna, so a test can check stored workout status without
     * going through the UI.
     */
    private AccountSeed anna;

    @Before
    public void setUp() throws Exception {
        // The host must be running before its server can register anyone, and registration must
        // come before AccountSeed logs in with the same credentials.
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        anna = AccountSeed.as(host.server, "anna", "secret1");
    }

    @After
    public void tearDown() {
        // Stopping the host here keeps one test's server state from carrying into the next.
        host.stop();
    }

    /** The workout of the day today+days as the server holds it (planned ones included). */
    private JSONObject workoutOn(int days) throws Exception {
        // The offset is counted from today, so days 1 gives tomorrow's date; using it as both
        // min_date and max_date limits the query to that one day.
        String date = DateTime.now().plusDays(days).toString("yyyy-MM-dd");
        // Takes the first workout of that day, so each test relies on its day holding just the one
        // workout it looks at; an empty array makes getJSONObject(0) throw.
        return anna.call("/v2/diarynotation", "min_date", date, "max_date", date, "planned_notations", "true",
                "types", "workout").getJSONArray("diarynotations").getJSONObject(0).getJSONObject("data");
    }

    private static NotationDetailsActivity details(DiaryActivity diary) throws Exception {
        final NotationDetailsActivity details = open(diary, NotationDetailsActivity.class);
        // Waiting until the content is visible keeps tests from pressing buttons before the
        // notation has loaded.
        AppHost.waitUntil("the notation", () -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return details;
    }

    /** Perform in the details of today's planned run makes it a performed workout and shows that one. */
    @Test
    public void performPlannedWorkoutInDetails() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Running");
        final NotationDetailsActivity details = details(diary);
        details.findViewById(R.id.performButton).performClick();
        AppHost.waitUntil("the performed workout", () -> details.findViewById(R.id.share).getVisibility() == View.VISIBLE);
        // Checks the toast on the screen and then the stored status, so a UI-only change cannot
        // pass the test.
        assertEquals("Workout performed", ShadowToast.getTextOfLatestToast());
        assertEquals("performed", workoutOn(0).getString("status"));
    }

    /** "Step through" in the day's menu performs tomorrow's strength workout and opens it on the editor's exercises. */
    @Test
    public void stepIntoPlannedStrengthWorkout() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        ListView list = day(diary, 1);
        // ListView creates its child views only during layout, so measure and layout must run
        // before getChildAt can return a row.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        // A linear search for the adapter position of the strength row, which assumes such a row
        // exists on that day.
        int at = 0;
        while (!"Strength training".equals(((Model) list.getItemAtPosition(at)).getString("activity"))) {
            at++;
        }
        // Children are indexed from the first visible row, not from the adapter start: with at = 3
        // and first visible 0, child 3 is used.
        list.showContextMenuForChild(list.getChildAt(at - list.getFirstVisiblePosition()));
        JobViews.popupItem("Step through");
        // Captures the editor intent that the menu item started; the test checks the intent before
        // it launches the activity itself.
        Intent editor = JobViews.next(diary, StrengthEditActivity.class);
        assertTrue(editor.getBooleanExtra("stepping", false));
        assertEquals(workoutOn(1).getString("id"), editor.getStringExtra("id"));
        // Choosing Step through has already marked the workout performed on the server before the
        // editor opens.
        assertEquals("performed", workoutOn(1).getString("status"));
        final StrengthEditActivity edit = AppHost.launch(StrengthEditActivity.class, editor).get();
        // Page 1 of the editor's pager is the exercises tab, and the wait also requires the Squats
        // entry to be on screen.
        AppHost.waitUntil("the exercises tab", () -> ((ViewPager) edit.findViewById(R.id.pager)).getCurrentItem() == 1
                && AppHost.visibleTexts(edit.getWindow().getDecorView()).contains("Squats"));
    }

    /**
     * Perform on tomorrow's strength workout opens the wizard: a reps page moves on when done, a rest counts
     * down with its sounds and moves on by itself, skipping past the last page performs the workout on the server
     * and the details show it.
     */
    @Test
    public void stepThroughWizard() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 1), "activity", "Strength training");
        final NotationDetailsActivity details = details(diary);
        details.findViewById(R.id.performButton).performClick();
        // Robolectric only records started activities, so the wizard intent is captured here and
        // launched by hand.
        Intent started = JobViews.next(details, StepTroughWizardActivity.class);
        StepTroughWizardActivity wizard = AppHost.launch(StepTroughWizardActivity.class, started).get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.viewPager);

        assertEquals("Squats", text(page(pager), R.id.exerciseNameText));
        // On a reps page the start button means done, and it moves straight to the rest page at
        // index 1.
        page(pager).findViewById(R.id.startExerciseBtn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next exercise: Lunges", text(page(pager), R.id.nextExerciseName));
        // Each step is one timer tick: after 26 ticks the rest shows 00:05, and 8 more run past
        // zero, so the wizard moves on to page 2 by itself.
        seconds(26);
        assertEquals("00:05", text(page(pager), R.id.timerText));
        seconds(8);
        assertEquals(2, pager.getCurrentItem());
        // The SoundPool is a private field, read by reflection so its shadow can report which
        // sounds were played.
        SoundPool sounds = (SoundPool) field(wizard, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.last_three));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.start_stop));

        // Skipping page by page until the wizard finishes; the 50 ms settle lets each move, and
        // the final save, complete before the next click.
        while (!wizard.isFinishing()) {
            page(pager).findViewById(R.id.skipExercise).performClick();
            AppHost.settle(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        String id = shadowOf(wizard).getResultIntent().getStringExtra("id");
        assertEquals(id, workoutOn(1).getString("id"));
        assertEquals("performed", workoutOn(1).getString("status"));
        // The result is not passed back on its own under Robolectric, so the wizard's result is
        // handed to the details activity, which should then show the performed workout.
        shadowOf(details).receiveResult(started, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        AppHost.waitUntil("the performed workout", () -> details.findViewById(R.id.share).getVisibility() == View.VISIBLE);
    }

    /** Without a network the perform button only says so; the run stays planned on the server. */
    @Test
    public void performOfflineIsRefused() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Running");
        NotationDetailsActivity details = details(diary);
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        details.findViewById(R.id.performButton).performClick();
        assertEquals("To perform planned workouts you need an internet connection", ShadowToast.getTextOfLatestToast());
        // Gives any request time to reach the server, so that the planned status check means
        // something.
        AppHost.settle(300);
        assertEquals("planned", workoutOn(0).getString("status"));
    }

    /** Leaving the wizard asks: Close leaves the workout planned, Save performs it. */
    @Test
    public void leavingTheWizard() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 1), "activity", "Strength training");
        NotationDetailsActivity details = details(diary);
        // Neutral comes first because it leaves the workout planned, so Perform can open the
        // wizard again for the positive case.
        for (int button : new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            details.findViewById(R.id.performButton).performClick();
            final StepTroughWizardActivity wizard = open(details, StepTroughWizardActivity.class);
            // The back press raises the leave dialog, and the latest dialog's button then decides
            // what happens to the workout.
            wizard.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            AppHost.waitUntil("the wizard closed", wizard::isFinishing);
            assertEquals(button == AlertDialog.BUTTON_NEUTRAL ? "planned" : "performed", workoutOn(1).getString("status"));
        }
    }

    /**
     * Auto start starts timers but leaves reps to the user; a timer swiped away from stops there; a pause and
     * start, or a rest selected again, keep one count going.
     */
    @Test
    public void wizardTimers() throws Exception {
        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 1), "activity", "Strength training");
        NotationDetailsActivity details = details(diary);
        details.findViewById(R.id.performButton).performClick();
        StepTroughWizardActivity wizard = open(details, StepTroughWizardActivity.class);
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.viewPager);

        ((CheckBox) page(pager).findViewById(R.id.autoStart)).setChecked(true); // Squats, reps
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2); // Lunges, reps
        assertEquals(2, pager.getCurrentItem());

        // Finishing Lunges moves to page 3, a timed page that auto start begins counting at once.
        page(pager).findViewById(R.id.startExerciseBtn).performClick(); // done: on to the 30 s page, which starts
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2);
        // 35 s is longer than that page's 30 s, so staying on page 2 shows that swiping away
        // stopped its count.
        seconds(35);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(3);
        View start = page(pager).findViewById(R.id.startExerciseBtn);
        // Start, pause, start: after these three clicks exactly one count must be running, which
        // the 00:21 reading checks.
        start.performClick();
        start.performClick();
        start.performClick();
        seconds(10);
        assertEquals("00:21", text(page(pager), R.id.timerText));

        // Leaving the 20 s rest and selecting it again must not start a second count alongside the
        // first.
        pager.setCurrentItem(4); // a 20 s rest
        pager.setCurrentItem(3);
        pager.setCurrentItem(4);
        seconds(5);
        assertEquals("00:16", text(page(pager), R.id.timerText));
    }

    /** A workout that starts with a rest opens on it; one whose order comes to no page closes the wizard. */
    @Test
    public void wizardOfARestFirstOrNoPage() throws Exception {
        Model workout = new Model();
        // A hand-built order that opens with a 30 s rest, followed by a reps exercise whose id
        // matches the Squats entry.
        workout.getModelList("workout_order").add(Model.of("type", "rest", "data", Model.of("duration", "30")));
        workout.getModelList("workout_order").add(Model.of("type", "exercise", "data",
                Model.of("exercise_id", "251", "execution_type", "reps", "reps", "12", "weight", "0")));
        workout.getModelList("strength_exercises").add(Model.of("id", "251", "name", "Squats"));
        // The wizard is launched with an empty intent, so its workout comes from BackgroundData
        // under this key.
        BackgroundData.put("background_data_workout", workout);
        StepTroughWizardActivity wizard = AppHost.launch(StepTroughWizardActivity.class, new Intent()).get();
        assertEquals("Next exercise: Squats", text(page((ViewPager) wizard.findViewById(R.id.viewPager)), R.id.nextExerciseName));

        Model none = new Model();
        // A lap with zero iterations produces no page, so the wizard should finish as soon as it
        // is created.
        none.getModelList("workout_order").add(Model.of("type", "lap", "data", Model.of("iterations", "0")));
        BackgroundData.put("background_data_workout", none);
        assertTrue(AppHost.launch(StepTroughWizardActivity.class, new Intent()).get().isFinishing());
    }

    /** Lets the wizard's one-second timer run for that many seconds. */
    private static void seconds(int n) {
        // Idling one second at a time lets each tick run and post the next one; seconds(26) is 26
        // such steps.
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The wizard page shown now. */
    private static View page(ViewPager pager) throws Exception {
        // ViewPager keeps its pages as children in no fixed order, and each page's index sits in
        // the private position field of its LayoutParams.
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (position.getInt(child.getLayoutParams()) == pager.getCurrentItem()) {
                return child;
            }
        }
        // Reached when the pager has not created a view for the current item.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
