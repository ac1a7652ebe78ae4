/*
 * Drives the connections screens of the app under Robolectric against a test server: each test
 * logs in, opens the connections list from the start page's drawer and launches by hand each
 * intent a screen starts. setUp registers the user and connects fitbit for them on the server, so
 * fitbit is the one service expected to show connected; tearDown stops the host each test started.
 * The first test sends a switch through the editor to the server and back, and the second
 * recreates the list screen and counts its fragments.
 */
package com.ixraria.brirelor.ui.connections;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.AccountSeed;

/** The connections list and the connection editor's switches saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsJobsTest {

    /**
     * Started anew for every test; it holds the server the tests seed and read back.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        host.server.connect("anna", "fitbit");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Fitbit shows connected; its steps switch is saved to the server and shown again on return. */
    @Test
    public void connectionSwitchSaved() throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        JobViews.drawer(start, R.string.Connections);
        PlaceHolderActivity holder = AppHost.launch(PlaceHolderActivity.class, next(start, PlaceHolderActivity.class)).get();
        final ListView list = (ListView) holder.findViewById(R.id.listView);
        // The adapter exists only once the services load, so both the null check and the full
        // count of 11 are needed before any row is read.
        AppHost.waitUntil("the services", () -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        // Scans every row by its model's name; with no break, a later row of the same name would
        // replace an earlier index.
        int fitbit = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("fitbit".equals(((Model) list.getAdapter().getItem(i)).getString("name"))) {
                fitbit = i;
            }
        }
        // The row is rendered fresh with getView, so its texts can be read whether or not it is
        // laid out on screen.
        String row = AppHost.visibleTexts(list.getAdapter().getView(fitbit, null, list));
        assertTrue(row, row.contains(holder.getString(R.string.Connected)));
        list.performItemClick(list.getAdapter().getView(fitbit, null, list), fitbit, fitbit);
        // The click only records the editor intent; next picks it up so it can be launched here
        // and again for the second editor below.
        Intent edit = next(holder, ConnectionEditActivity.class);

        ConnectionEditActivity editor = AppHost.launch(ConnectionEditActivity.class, edit).get();
        final Switch steps = (Switch) editor.findViewById(R.id.autosyncSteps);
        AppHost.waitUntil("the fitbit switches", () -> steps.getVisibility() == View.VISIBLE);
        AppHost.settle(500); // the load and the resume's reload each bind the switches: let both land
        // Unchecked before the click, so the click below must turn it on and the server must then
        // hold "true".
        assertFalse(steps.isChecked());
        steps.performClick();
        AppHost.waitUntil("the switch on the server",
                () -> "true".equals(AccountSeed.pref(host.server, "anna", "fitbit_autosync_steps")));
        // Only the steps switch was touched, so the weight setting must still read false.
        assertEquals("false", AccountSeed.pref(host.server, "anna", "fitbit_autosync_weight"));

        // The same intent starts a new editor, which must show the switch on as saved.
        ConnectionEditActivity again = AppHost.launch(ConnectionEditActivity.class, edit).get();
        final Switch shown = (Switch) again.findViewById(R.id.autosyncSteps);
        AppHost.waitUntil("the saved switch", () -> shown.getVisibility() == View.VISIBLE && shown.isChecked());

        // a service not connected shows neither switches nor the connected text
        int runkeeper = fitbit - 1;
        assertEquals("runkeeper", ((Model) list.getAdapter().getItem(runkeeper)).getString("name"));
        assertFalse(AppHost.visibleTexts(list.getAdapter().getView(runkeeper, null, list)).contains(holder.getString(R.string.Connected)));
        list.performItemClick(list.getAdapter().getView(runkeeper, null, list), runkeeper, runkeeper);
        ConnectionEditActivity other = AppHost.launch(ConnectionEditActivity.class, next(holder, ConnectionEditActivity.class)).get();
        // With no view state to wait on, a fixed pause lets the editor's load finish before the
        // checks.
        AppHost.settle(1000);
        assertEquals(View.VISIBLE, other.findViewById(R.id.notConnected).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.autosyncWorkouts).getVisibility());
    }

    /** Turned (made anew with its saved state) the screen shows the services once, in one list. */
    @Test
    public void listKeptWhenTurned() throws Exception {
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        JobViews.drawer(start, R.string.Connections);
        ActivityController<PlaceHolderActivity> holder = AppHost.launch(PlaceHolderActivity.class, next(start, PlaceHolderActivity.class));
        final ListView list = (ListView) holder.get().findViewById(R.id.listView);
        AppHost.waitUntil("the services", () -> list.getAdapter().getCount() == 11);
        // recreate rebuilds the activity from its saved state, as turning the screen does.
        holder.recreate();
        int shown = 0;
        for (Fragment f : holder.get().getSupportFragmentManager().getFragments()) {
            // Null entries are skipped; a count above one would mean a fresh list fragment was
            // added on top of the restored one.
            shown += f != null && f.getId() == R.id.fragment_container ? 1 : 0;
        }
        assertEquals(1, shown);
        final ListView again = (ListView) holder.get().findViewById(R.id.listView);
        // The rebuilt screen must still reach the full list of services.
        AppHost.waitUntil("the services again", () -> again.getAdapter().getCount() == 11);
    }
}
