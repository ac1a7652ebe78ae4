/*
 * Drives the developer screen through Robolectric against a local test server, which each test
 * starts with one registered account and stops afterwards. A helper edits the shadow package info
 * so the app sees a debug-named, signed build before the start page builds its drawer. Another
 * helper scans the drawer adapter for a row by its string resource id. Each button is pressed on a
 * new screen instance, which must finish and leave a toast behind. The switches run one after
 * another on shared app state: sync, the offline queue, the cache, the notification, bar settings,
 * slow flags and culture.
 */
package com.ixraria.brirelor.ui;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.logic.service.OfflineDataManager;
import com.ixraria.brirelor.logic.service.OfflineJobsTest;
import com.ixraria.brirelor.ui.shared.DrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** The developer screen, shown in the drawer of DEBUG builds only, and each of its switches. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperJobsTest {

    /**
     * A new host for each test; its server holds the accounts the app logs in against.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // Registered before any launch, since both tests log in with these credentials.
        host.server.register("anna", "secret1", "anna@example.com");
    }

    @After
    public void tearDown() {
        // Stops the host so no server or app state carries over into the next test.
        host.stop();
    }

    /** A build with this version name, signed (as every installed package is; the host's has no signature). */
    private static void installed(String versionName) {
        // Changes the package info that Robolectric hands out, so later reads see the new name and
        // signature; it must run before the start page is launched.
        PackageInfo app = shadowOf(AppHost.context().getPackageManager()).getInternalMutablePackageInfo(AppHost.context().getPackageName());
        app.versionName = versionName;
        app.signatures = new Signature[]{new Signature("0102")};
    }

    private static boolean drawerHas(StartPageActivity start, int row) {
        ListAdapter adapter = ((ListView) start.findViewById(R.id.left_drawer)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not a DrawerItem are skipped; a match is by string resource id, not by
            // the displayed text.
            if (adapter.getItem(i) instanceof DrawerItem && ((DrawerItem) adapter.getItem(i)).getText() == row) {
                return true;
            }
        }
        return false;
    }

    /** Taps the button on a fresh developer screen; each shows its toast and closes the screen. */
    private static String press(int button) {
        // A new instance each time, because every button closes the screen it was pressed on.
        DummyActivity dummy = AppHost.launch(DummyActivity.class, new Intent()).get();
        dummy.findViewById(button).performClick();
        // Fails if a button leaves the screen open.
        assertTrue(dummy.isFinishing());
        // Reads the newest toast, so a press that shows none would return an earlier toast's text.
        return ShadowToast.getTextOfLatestToast();
    }

    /** A release build has no Dummy row. */
    @Test
    public void releaseDrawerHasNoDeveloperScreen() throws Exception {
        // Runs without installed(), so the package keeps its default version name and the drawer
        // must lack the developer row.
        assertFalse(drawerHas(AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get(), R.string.Dummy));
    }

    /** Sync off, a weight queued, offline data deleted, sync on: nothing reaches the server; the other switches do theirs. */
    @Test
    public void developerSwitches() throws Exception {
        // Must come before the launch so the start page sees a debug build when it builds the
        // drawer.
        installed("1.0-DEBUG");
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        JobViews.drawer(start, R.string.Dummy);
        // Only checks that the drawer tap started the developer screen; press() launches its own
        // instances.
        next(start, DummyActivity.class);

        assertEquals("Sync set to false", press(R.id.disableSync));
        // With the manager stopped, the weight added next stays queued locally instead of being
        // sent.
        assertFalse(OfflineDataManager.instance.isRunning());
        OfflineJobsTest.addWeight(start);
        // Gives the queued weight time to be stored before the deletion wipes it.
        AppHost.settle(500);
        assertEquals("Removed All Offline Data", press(R.id.delete_offline));
        assertEquals("Sync set to true", press(R.id.enableSync));
        assertTrue(OfflineDataManager.instance.isRunning());
        // With sync back on, this waits long enough for a surviving queued weight to be sent; zero
        // on the server shows the delete removed it.
        AppHost.settle(1500);
        assertEquals(0, OfflineJobsTest.weightsOnServer(AccountSeed.as(host.server, "anna", "secret1")));

        final java.io.File cache = AppHost.context().getCacheDir();
        // The session so far must have left files in the cache, or the clearing check below would
        // pass without the button doing anything.
        assertTrue(OfflineJobsTest.cachedFiles(cache) > 0);
        press(R.id.clear_cache);
        // Clearing can finish after the screen closes, so the count is polled.
        AppHost.waitUntil("the cache cleared", () -> OfflineJobsTest.cachedFiles(cache) == 0);

        press(R.id.sendNotification);
        NotificationManager nm = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1 and unwraps its pending intent to the intent it
        // would send.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        // The extra marks the launch as coming from a notification, which sends the user on past
        // the login screen.
        assertTrue(open.getBooleanExtra("from_notification", false));
        LoginActivity login = AppHost.launch(LoginActivity.class, open).get();
        // Login forwards to the start page, which forwards again to the placeholder showing the
        // notifications fragment.
        StartPageActivity opened = AppHost.launch(StartPageActivity.class, next(login, StartPageActivity.class)).get();
        assertEquals(R.string.Notifications, next(opened, PlaceHolderActivity.class).getIntExtra("fragment", 0));

        SharedPreferences settings = AppHost.context().getSharedPreferences("settings", Context.MODE_PRIVATE);
        int[] buttons = {R.id.tenderBar, R.id.normalBar, R.id.randomBar, R.id.removeBar, R.id.showBar};
        // Paired with the buttons by index; each entry holds a preference key suffix and the value
        // stored, e.g. "type tender" means key bars-type holds tender.
        String[] shown = {"type tender", "type normal", "type random", "visible false", "visible true"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals("Bar display changed to " + shown[i], press(buttons[i]));
            // Splits, e.g., "visible false" into key bars-visible and expected value false.
            assertEquals(shown[i].split(" ")[1], settings.getString("bars-" + shown[i].split(" ")[0], null));
        }
        press(R.id.slowCacheOn);
        press(R.id.slowNetworkOn);
        // Defaults of false make this fail unless both flags were stored as true.
        assertTrue(settings.getBoolean("slow-cache", false) && settings.getBoolean("slow-network", false));
        press(R.id.slowCacheOff);
        press(R.id.slowNetworkOff);
        // Defaults of true mean both flags must be stored as false, not merely absent.
        assertFalse(settings.getBoolean("slow-cache", true) || settings.getBoolean("slow-network", true));

        // Launched directly rather than through press(), so the language buttons are not checked
        // for finishing or a toast.
        DummyActivity dummy = AppHost.launch(DummyActivity.class, new Intent()).get();
        dummy.findViewById(R.id.swedish).performClick();
        // The culture lives in the service's preferences, not in the settings file checked above.
        assertEquals("sv", BrireLorService.getPreferences(dummy).getString("culture", null));
        dummy = AppHost.launch(DummyActivity.class, new Intent()).get();
        dummy.findViewById(R.id.english).performClick();
        assertEquals("en", BrireLorService.getPreferences(dummy).getString("culture", null));
    }
}
