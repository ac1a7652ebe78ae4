package com.ixraria.brirelor.ui.diary.details;

import static com.ixraria.brirelor.ui.diary.details.DiaryPath.day;
import static com.ixraria.brirelor.ui.diary.details.DiaryPath.open;
import static com.ixraria.brirelor.ui.diary.details.DiaryPath.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountSeed;

/** Jobs J22-J27, J30-J32: the details of a notation and what a user does there. */
@RunWith(RobolectricTestRunner.class)
public class NotationDetailsJobsTest {

    private AppHost host;
    private AccountSeed anna, bob;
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

    private String workout(AccountSeed who, String extra) throws Exception {
        return who.call("/v2/workout", "object", "{\"activity_id\":\"2\",\"duration\":2700,\"distance\":\"20\",\"date\":\""
                + today + "\",\"comment\":\"Along the lake\"" + extra + "}").getString("id");
    }

    private static NotationDetailsActivity shown(final NotationDetailsActivity details) throws Exception {
        AppHost.waitUntil("the notation", () -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return details;
    }

    private static String texts(Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView());
    }

    /** J22: a workout, an image and a measure of the day each open in the details screen. */
    @Test
    public void j22DetailsOfWorkoutImageAndMeasure() throws Exception {
        workout(anna, "");
        String image = anna.call("/diary/saveImageNotation", "date", today, "description", "New shoes").getString("id");
        bob.call("/diary/saveImageNotationComment", "image_id", image, "comment", "Nice ones");
        anna.call("/diary/saveMeasureNotation", "date", today, "measures", "[{\"measure_id\":\"16\",\"value\":\"98\"}]");

        DiaryActivity diary = DiaryPath.diary("anna", "secret1");
        tap(day(diary, 0), "activity", "Cycling");
        String shown = texts(shown(open(diary, NotationDetailsActivity.class)));
        assertTrue(shown, shown.contains("Along the lake"));
        tap(day(diary, 0), "description", "New shoes");
        shown = texts(shown(open(diary, NotationDetailsActivity.class)));
        assertTrue(shown, shown.contains("New shoes") && shown.contains("Nice ones") && shown.contains("bob"));
        tap(day(diary, 0), "notation_type", "measure");
        shown = texts(shown(open(diary, NotationDetailsActivity.class)));
        assertTrue(shown, shown.contains("Chest") && shown.contains("98"));
    }
}
