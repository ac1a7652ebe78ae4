package com.ixraria.brirelor.ui.diary;

import static com.ixraria.brirelor.ui.diary.DiaryViews.day;
import static com.ixraria.brirelor.ui.diary.DiaryViews.waitDayShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.JobViews;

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
import org.robolectric.shadows.ShadowDialog;

import server.AccountSeed;

/** Jobs J13-J14 and the offline queue they use: the diary of a day, value notations. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {

    private AppHost host;
    private AccountSeed anna;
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

    private JSONArray held(String type, String date) throws Exception {
        return anna.call("/v2/diarynotation", "offset", "0", "limit", "10", "min_date", date, "max_date", date,
                "types", type).getJSONArray("diarynotations");
    }

    /** Opens the add dialog from the diary menu, taps the type and fills the value dialog. */
    private AlertDialog addValue(DiaryActivity diary, int button) throws Exception {
        shadowOf(diary).clickMenuItem(R.id.action_add_new);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppHost.waitUntil("the value dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** J13: the day shows its notations; another day is a tap away; menu, pull and a resume fetch news. */
    @Test
    public void j13DayListBrowseAndRefresh() throws Exception {
        anna.call("/diary/saveWeightNotation", "date", today, "value", "72", "description", "Morning weigh-in");
        anna.call("/diary/saveStepNotation", "date", yesterday, "value", "9000", "description", "Long walk");
        ActivityController<DiaryActivity> controller = DiaryViews.diary("anna", "secret1");
        final DiaryActivity diary = controller.get();
        waitDayShows(diary, "Morning weigh-in");
        assertFalse(DiaryViews.dayTexts(diary).contains("Long walk"));

        DiaryViews.tapUp(diary.findViewById(R.id.datePager), diary.getString(R.string.Yesterday));
        waitDayShows(diary, "Long walk");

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
    }

    /** J14: a weight added from the diary and then edited is sent by the queue and shown after the upload. */
    @Test
    public void j14AddAndEditWeight() throws Exception {
        final DiaryActivity diary = DiaryViews.openDiary("anna", "secret1");
        AlertDialog dialog = addValue(diary, R.id.weight);
        fill(dialog, R.id.inputNumber, "72.5");
        fill(dialog, R.id.inputComment, "Before breakfast");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitDayShows(diary, "Before breakfast");
        waitDayShows(diary, "72.50");
        assertEquals("72.5", held("weight", today).getJSONObject(0).getJSONObject("data").getString("value"));

        DiaryViews.tapRow(day(diary), "Before breakfast");
        JobViews.popupItem(diary.getString(R.string.menu_edit));
        AppHost.waitUntil("the edit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("72.5", ((EditText) edit.findViewById(R.id.inputNumber)).getText().toString());
        fill(edit, R.id.inputNumber, "71");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitDayShows(diary, "71.00");
        JSONArray held = held("weight", today);
        assertEquals(1, held.length());
        assertEquals(71, held.getJSONObject(0).getJSONObject("data").getDouble("value"), 0.001);
    }

    /** J14: steps, pulse, feeling (index and label) and injury (type, start and end from the days). */
    @Test
    public void j14OtherValueForms() throws Exception {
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
        waitDayShows(diary, "Sore knee");
        waitDayShows(diary, "12000");

        assertEquals("12000", held("steps", today).getJSONObject(0).getJSONObject("data").getString("value"));
        JSONObject feeling = held("feeling", today).getJSONObject(0).getJSONObject("data");
        assertEquals("3", feeling.getString("value"));
        assertEquals("Good", feeling.getString("feeling"));
        JSONObject injury = held("injury", today).getJSONObject(0).getJSONObject("data");
        assertEquals("rest", injury.getString("type"));
        assertEquals(today, injury.getString("start_date"));
        assertEquals(DateTime.now().plusDays(2).toString("yyyy-MM-dd"), injury.getString("end_date"));
    }
}
