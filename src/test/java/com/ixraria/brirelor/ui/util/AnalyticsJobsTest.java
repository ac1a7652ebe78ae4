/*
 * Checks that opening the start page logs a screen view and network events to the analytics
 * tracker, and registers the user with Intercom. setUp grants the network permissions and puts the
 * tracker in dry run, so each hit shows up as a log line under the "GAv4" tag that hit() searches.
 */
package com.ixraria.brirelor.ui.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.StartPageActivity;

import io.intercom.android.sdk.Intercom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.AccountSeed;

/** Analytics events and screen views sent through the tracker; the Intercom registration. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        // granted at install on a device; dry run: the tracker logs each hit instead of sending it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(AppHost.context()).setDryRun(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * True when a single "GAv4" log message says a hit would have been sent and contains every
     * given part, so parts from different hits never combine into a match.
     */
    private static boolean hit(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            boolean all = item.msg.contains("Would have sent hit");
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Screens and requests reach the tracker as screen views and events; the user is registered with Intercom. */
    @Test
    public void analyticsAndIntercom() throws Exception {
        AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1"));
        // Each hit is polled on its own, so the three may arrive in any order.
        AppHost.waitUntil("the start page's hits", () -> hit("cd=StartPageActivity", "t=screenview")
                && hit("ec=Network POST", "ea=/statistics/getTrainingSummary", "t=event")
                && hit("ec=Data load network", "ea=/user/getProfile", "el=loadOnce", "t=event"));
        // Registration is asynchronous, so the id is awaited before it is compared with the one
        // the server gave at login.
        AppHost.waitUntil("the Intercom registration", () -> Intercom.client().getUserId() != null);
        assertEquals(AccountSeed.as(host.server, "anna", "secret1").userId, Intercom.client().getUserId());
        assertEquals("anna@example.com", Intercom.client().getEmail());
        assertEquals("anna", Intercom.client().getUserAttributes().get("name"));
    }
}
