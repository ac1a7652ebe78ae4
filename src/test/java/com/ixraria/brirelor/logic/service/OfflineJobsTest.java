package com.ixraria.brirelor.logic.service;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.LoginActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.AccountSeed;

/** The crash / incomplete-start recovery that clears caches (the offline queue is in ui.diary.OfflineQueueTest). */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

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

    /** anna's weights of today on the server. */
    public static int weightsOnServer(AccountSeed anna) throws Exception {
        String today = DateTime.now().toString("yyyy-MM-dd");
        return anna.call("/v2/diarynotation", "offset", "0", "limit", "10", "min_date", today, "max_date", today,
                "types", "weight").getJSONArray("diarynotations").length();
    }

    /** Saves a weight of 72 through the start page's add dialog. */
    public static void addWeight(StartPageActivity start) throws Exception {
        start.findViewById(R.id.addButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.weight).performClick();
        AppHost.waitUntil("the weight dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog weight = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) weight.findViewById(R.id.inputNumber)).setText("72");
        weight.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The response and offline cache files under dir. */
    public static int cachedFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            count += files[i].isDirectory() ? cachedFiles(files[i]) : files[i].getName().startsWith("ModelPersister_") ? 1 : 0;
        }
        return count;
    }

    /** A crash leaves the starting flag set, so the next start clears the caches; a full start page load clears the flag. */
    @Test
    public void crashClearsCachesOnNextStart() throws Exception {
        Intent toStart = AppHost.logIn("anna", "secret1");
        final android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.context());
        assertTrue(prefs.getBoolean("starting", false));
        AppHost.launch(StartPageActivity.class, toStart);
        AppHost.waitUntil("a complete start", () -> !prefs.getBoolean("starting", true));
        final File cache = AppHost.context().getCacheDir();
        assertTrue(cachedFiles(cache) > 0);

        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (RuntimeException hostHasNoKillingHandler) {
            // Android's own handler ends the process here; the host has none behind the app's
        }
        assertTrue(prefs.getBoolean("starting", false));

        LoginActivity login = AppHost.launch(LoginActivity.class, new Intent()).get();
        AppHost.waitUntil("the caches cleared", () -> cachedFiles(cache) == 0);
        AppHost.launch(StartPageActivity.class, next(login, StartPageActivity.class));
        AppHost.waitUntil("a complete start again", () -> !prefs.getBoolean("starting", true));
        assertFalse(prefs.getBoolean("starting", true));
    }

    /** An offline entry left unreadable (the app killed while writing it) holds back no later save. */
    @Test
    public void unreadableOfflineEntryHoldsNoSaveBack() throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        File queue = new File(AppHost.context().getCacheDir(), "offline-data-anna");
        queue.mkdirs();
        // Several, so that one comes before the save in the folder's listing, whatever its order.
        for (int i = 0; i < 8; i++) {
            File entry = new File(queue, "ModelPersister_Model_anna_GetNotationRequest__diary_getWeightNotation_weight_id_offline" + i);
            Files.write(entry.toPath(), "{\"notation_type\": \"wei".getBytes(StandardCharsets.UTF_8));
        }
        addWeight(start);
        final AccountSeed anna = AccountSeed.as(host.server, "anna", "secret1");
        AppHost.waitUntil("the weight on the server", () -> weightsOnServer(anna) == 1);
    }
}
