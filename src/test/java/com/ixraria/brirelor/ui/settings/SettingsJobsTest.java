/*
 * Drives SettingsActivity, opened from the start page's drawer, against a local server. The tests
 * cover values loaded from the account, changes saved to the server when the screen pauses, the
 * distance unit shown on the start page, and a language switch that returns through LoginActivity
 * to a start page in the new locale. They also cover a toast when a save finds no network and a
 * disabled screen when the user can't be loaded. Each test starts a fresh host with one registered
 * account. startPage is used after every launch or relaunch so lookups wait until the statistics
 * card is built.
 */
package com.ixraria.brirelor.ui.settings;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.LoginActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** Settings load the user's values, a change is saved, units show, a language change restarts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Blocks until statisticsTitle exists, so callers never act on a start page whose content has
     * not loaded yet.
     */
    private static StartPageActivity startPage(Intent intent) throws Exception {
        final StartPageActivity start = AppHost.launch(StartPageActivity.class, intent).get();
        AppHost.waitUntil("the statistics card", () -> start.findViewById(R.id.statisticsTitle) != null);
        return start;
    }

    /** Units and language changed in settings reach the server, the start page and the app's culture. */
    @Test
    public void settingsSavedAndApplied() throws Exception {
        StartPageActivity start = startPage(AppHost.logIn("anna", "secret1"));
        JobViews.drawer(start, R.string.Settings);
        Intent settingsIntent = next(start, SettingsActivity.class);
        // The controller is kept, not just the activity, because the test drives pause, resume,
        // stop and destroy to trigger saving.
        ActivityController<SettingsActivity> settings = AppHost.launch(SettingsActivity.class, settingsIntent);
        final PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The preference screen is built asynchronously, so findPreference would return null
        // before this wait.
        AppHost.waitUntil("the preferences", () -> fragment.getPreferenceScreen() != null);
        ListPreference distance = (ListPreference) fragment.findPreference("unit_distance");
        // A freshly registered account shows Kilometres and a goal of 3 workouts; these are the
        // values the test later changes from.
        assertEquals("Kilometres", distance.getSummary().toString());
        assertEquals("3", fragment.findPreference("goal_workouts").getSummary().toString());
        settings.pause().resume(); // the user leaves the app and comes back

        // Values are set on the preferences directly; the summary updates at once, but nothing
        // reaches the server until the screen pauses.
        distance.setValue("miles");
        ((ListPreference) fragment.findPreference("language")).setValue("sv");
        assertEquals("Miles", distance.getSummary().toString());
        // Tearing the screen down runs the pause that sends the save, which the next line waits
        // for.
        settings.pause().stop().destroy();
        AppHost.waitUntil("the change on the server", () -> "sv".equals(AccountSeed.pref(host.server, "anna", "language")));
        // Checked only after the language has arrived, without a wait of its own.
        assertEquals("miles", AccountSeed.pref(host.server, "anna", "unit_distance"));

        // Hands RESULT_OK for the settings intent back to the start page, which reacts to the
        // language change by starting LoginActivity.
        shadowOf(start).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        LoginActivity login = AppHost.launch(LoginActivity.class, next(start, LoginActivity.class)).get();
        // LoginActivity forwards to a new start page, and that page is the one that must show the
        // new language.
        start = startPage(next(login, StartPageActivity.class));
        assertEquals("sv", BrireLorService.getPreferences(start).getString("culture", null));
        assertEquals("sv", Locale.getDefault().getLanguage());
        // The default of true makes a missing flag fail; false means the restart consumed the
        // language change.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("language_changed", true));

        // The start page's overflow menu opens the distance entry, whose current value must now be
        // given in miles.
        start.findViewById(R.id.overflowButton).performClick();
        JobViews.popupItem(start.getString(R.string.Distance));
        String current = ((TextView) start.findViewById(R.id.currentValue)).getText().toString();
        assertTrue(current, current.endsWith("miles"));

        // Svenska shows Swedish on the start page, drawer and settings; English brings English back.
        String shown = AppHost.visibleTexts(start.getWindow().getDecorView());
        // The whole window's visible text must hold Swedish strings from the start page, drawer
        // and settings entry.
        assertTrue(shown, shown.contains("Veckans resultat: distans") && shown.contains("Den här veckan") && shown.contains("Inställningar"));
        JobViews.drawer(start, R.string.Settings);
        settingsIntent = next(start, SettingsActivity.class);
        settings = AppHost.launch(SettingsActivity.class, settingsIntent);
        final PreferenceFragment sv = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        AppHost.waitUntil("the preferences", () -> sv.getPreferenceScreen() != null);
        // The settings screen itself is in Swedish too before the switch back.
        assertEquals("Språk", sv.findPreference("language").getTitle().toString());
        ((ListPreference) sv.findPreference("language")).setValue("en");
        settings.pause().stop().destroy();
        // The same save-on-destroy path as above, now waiting for "en".
        AppHost.waitUntil("English on the server", () -> "en".equals(AccountSeed.pref(host.server, "anna", "language")));
        shadowOf(start).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        login = AppHost.launch(LoginActivity.class, next(start, LoginActivity.class)).get();
        start = startPage(next(login, StartPageActivity.class));
        shown = AppHost.visibleTexts(start.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Weekly results: distance") && shown.contains("Settings"));
    }

    /** A save that fails for want of a network says so. */
    @Test
    public void saveWithoutNetworkSaysSo() throws Exception {
        StartPageActivity start = startPage(AppHost.logIn("anna", "secret1"));
        JobViews.drawer(start, R.string.Settings);
        ActivityController<SettingsActivity> settings = AppHost.launch(SettingsActivity.class, next(start, SettingsActivity.class));
        final PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        AppHost.waitUntil("the preferences", () -> fragment.getPreferenceScreen() != null);
        // Connectivity is cut only after the preferences have loaded, so the load succeeds and
        // only the save fails.
        shadowOf((ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Pausing alone triggers the save; it fails and shows the toast checked next.
        settings.pause();
        AppHost.waitUntil("the failure shown", () -> "Network is not available".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** When the user can't be loaded the screen shows the stored values, all disabled, and the server's error. */
    @Test
    public void settingsDisabledWhenLoadFails() throws Exception {
        StartPageActivity start = startPage(AppHost.logIn("anna", "secret1"));
        // Replacing the stored token makes the server reject the user load while the app still
        // counts as logged in.
        BrireLorService.getPreferences(start).edit().putString("token", "expired").commit();
        JobViews.drawer(start, R.string.Settings);
        SettingsActivity settings = AppHost.launch(SettingsActivity.class, next(start, SettingsActivity.class)).get();
        final PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        AppHost.waitUntil("the preferences", () -> fragment.getPreferenceScreen() != null);
        // The toast shows the server's error as the app formats it.
        assertEquals("3:Invalid user token", ShadowToast.getTextOfLatestToast());
        // The stored values are still shown, but disabled, so nothing can be edited or saved.
        assertEquals("Kilometres", fragment.findPreference("unit_distance").getSummary().toString());
        assertFalse(fragment.findPreference("unit_distance").isEnabled());
    }
}
