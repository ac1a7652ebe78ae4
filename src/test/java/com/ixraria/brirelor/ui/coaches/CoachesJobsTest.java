/*
 * Robolectric test that goes through a coach program, starting from the start page after a fresh
 * account logs in. The coach header opens NewCoachActivity, whose program and diet lists are
 * tapped row by row and whose menu opens the instructions and leaves the program. Every screen is
 * launched by hand from the intent its parent started, and asynchronous loads are awaited with
 * AppHost.waitUntil. After leaving, the start page is opened again with the same login intent, and
 * its banner leads to the store web page.
 */
package com.ixraria.brirelor.ui.coaches;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.NutritionDetailsActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.messaging.Lists;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My coach program, its tabs, the coach's instructions, leaving it, the store page. */
@RunWith(RobolectricTestRunner.class)
public class CoachesJobsTest {

    /**
     * Started fresh for each test and stopped after it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // A newly registered account, whose coach program and store content come from the server.
        host.server.register("anna", "secret1", "anna@example.com");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Program and nutrition rows open their details, the menu shows the instructions and leaves. */
    @Test
    public void coachProgramInstructionsLeaveAndStore() throws Exception {
        // The login intent is kept so the start page can be relaunched with it after leaving.
        Intent login = AppHost.logIn("anna", "secret1");
        StartPageActivity start = AppHost.launch(StartPageActivity.class, login).get();
        // The header shows only once the program has loaded, so both its presence and its
        // visibility are polled.
        AppHost.waitUntil("the coach header", () -> start.findViewById(R.id.coachProgramHeader) != null
                && start.findViewById(R.id.coachProgramHeader).isShown());
        start.findViewById(R.id.coachProgramHeader).performClick();
        final NewCoachActivity coach = AppHost.launch(NewCoachActivity.class, next(start, NewCoachActivity.class)).get();
        assertEquals("Run your first 5K", coach.getTitle());

        final ListView program = (ListView) coach.findViewById(R.id.coachProgramListView);
        AppHost.waitUntil("the program", () -> program.getAdapter().getCount() > 0);
        // Today's date appears as a section header, and tapping it starts nothing.
        Lists.tapRow(program, DateTime.now().toString("dd MMMM")); // today's date header takes no tap
        assertNull(shadowOf(coach).getNextStartedActivity());
        Lists.tapRow(program, "Stretch after your run");
        assertEquals("task", next(coach, NotationDetailsActivity.class).getStringExtra("notation_type"));
        // The tapped task is handed to the details screen through BackgroundData, not the intent.
        assertEquals("Stretch after your run", BackgroundData.get("background_data_workout").getString("title"));
        Lists.tapRow(program, "4 km");
        assertEquals("workout", next(coach, NotationDetailsActivity.class).getStringExtra("notation_type"));

        // Switches to the diet tab by its label.
        JobViews.tap(coach.getWindow().getDecorView(), coach.getString(R.string.Diet));
        final ListView nutrition = (ListView) coach.findViewById(R.id.coachNutritionListView);
        // The adapter may still be null while the plan loads.
        AppHost.waitUntil("the nutrition plan", () -> nutrition.getAdapter() != null && nutrition.getAdapter().getCount() > 0);
        Lists.tapRow(nutrition, DateTime.now().toString("dd MMMM"));
        assertNull(shadowOf(coach).getNextStartedActivity());
        Lists.tapRow(nutrition, "Oatmeal with berries");
        // A meal row opens nutrition details; only the type of the started activity is checked.
        next(coach, NutritionDetailsActivity.class);

        shadowOf(coach).clickMenuItem(1); // the menu's "instructions" item
        final CoachActivity page = AppHost.launch(CoachActivity.class, next(coach, CoachActivity.class)).get();
        AppHost.waitUntil("the instructions", () -> AppHost.visibleTexts(page.getWindow().getDecorView()).contains("Welcome to the program!"));
        String instructions = AppHost.visibleTexts(page.getWindow().getDecorView());
        // The instructions name the coach and show yesterday's date.
        assertTrue(instructions, instructions.contains("Anna Berg") && instructions.contains(DateTime.now().minusDays(1).toString("dd MMMM yyyy")));

        shadowOf(coach).clickMenuItem(2); // the menu's "leave program" item
        // Leaving needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the program left", coach::isFinishing);

        // A new start page with the same login shows the program banner instead of the coach
        // header.
        final StartPageActivity again = AppHost.launch(StartPageActivity.class, login).get();
        AppHost.waitUntil("the program banner", () -> again.findViewById(R.id.program_banner) != null
                && again.findViewById(R.id.program_banner).isShown());
        again.findViewById(R.id.program_banner).performClick();
        PlaceHolderActivity store = AppHost.launch(PlaceHolderActivity.class, next(again, PlaceHolderActivity.class)).get();
        WebView web = ((WebStoreFragment) store.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getWebView();
        // The store URL ends with the user's token, as the challenge create page's URL does.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/en/store?user="
                + BrireLorService.getGlobal("token")));
    }
}
