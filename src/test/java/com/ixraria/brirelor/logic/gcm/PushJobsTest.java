/*
 * Checks that a GCM push becomes a notification for the logged-in user, and that tapping the
 * notification opens the matching screen through the login screen. setUp registers anna and bob on
 * the local server. push sends the GCM receive broadcast, then drains the started services until
 * it reaches GcmIntentService. It runs that service's onHandleIntent on a thread of its own and
 * waits for it to end. The tests read the posted notification from the shadow NotificationManager.
 * They follow its content intent by hand from LoginActivity to StartPageActivity to
 * PlaceHolderActivity, using JobViews.next at each step.
 */
package com.ixraria.brirelor.logic.gcm;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.LoginActivity;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AccountSeed;

/** A push as GCM delivers it becomes a notification that opens its screen through the login screen. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own server and
     * accounts.
     */
    private AppHost host;
    /**
     * Signed-in client for bob: it sends the message anna reads, and its userId goes into push
     * paths and into the push meant for another user.
     */
    private AccountSeed bob;
    /**
     * anna's server-side id, sent as user_id in pushes meant for her; a push carrying bob's id is
     * the one expected to be dropped.
     */
    private String annaId;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        host.server.register("bob", "pw", "bob@example.com");
        bob = AccountSeed.as(host.server, "bob", "pw");
        // anna's seed is needed only for her id, so it is not kept.
        annaId = AccountSeed.as(host.server, "anna", "secret1").userId;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** GCM's broadcast to the app's receiver; the wakeful service it starts handles it on its worker thread. */
    public static void push(String... extras) throws Exception {
        // The receiver's filter must match this action and category, or nothing starts
        // GcmIntentService.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brirelor");
        // extras are read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        AppHost.context().sendBroadcast(gcm);
        // Lets the host run the broadcast's pending work before the started services are read.
        AppHost.settle(50);
        Intent started;
        // Other started services are consumed and skipped; if GcmIntentService never started,
        // getNextStartedService returns null and getComponent throws, failing the test.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
        final Intent work = started;
        // Robolectric only creates the service with the started intent; onHandleIntent is called
        // directly on the next line.
        final GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, work).create().get();
        final Thread worker = new Thread(() -> service.onHandleIntent(work), "GcmIntentService");
        worker.start();
        // Once the thread has ended, any notification the push produces has been posted, so
        // callers can assert on it at once.
        AppHost.waitUntil("the push handled", () -> !worker.isAlive());
    }

    /** Bob's message push shows as a notification; opening it shows the conversation with bob. */
    @Test
    public void messagePushOpensConversation() throws Exception {
        // The message is on the server before the screens load, so the conversation has something
        // to show.
        bob.call("/privatemessages/send", "user_id", annaId, "subject", "", "message", "Run tomorrow?");
        AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1"));
        // The path "/privatemessage/" plus bob's id is the part of the push that leads to the
        // conversation with bob.
        push("user_id", annaId, "title", "bob", "message", "sent you a message", "path", "/privatemessage/" + bob.userId);
        AppHost.waitUntil("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("bob", shadowOf(shown).getContentTitle().toString());
        assertEquals("sent you a message", shadowOf(shown).getContentText().toString());

        // The content intent targets the login screen; Robolectric does not start it, so the test
        // launches it itself.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        LoginActivity login = AppHost.launch(LoginActivity.class, tap).get();
        // next returns the intent that the given activity started for the named class, which is
        // how each hop is followed.
        StartPageActivity start = AppHost.launch(StartPageActivity.class, next(login, StartPageActivity.class)).get();
        final PlaceHolderActivity talk = AppHost.launch(PlaceHolderActivity.class, next(start, PlaceHolderActivity.class)).get();
        // The conversation loads its messages asynchronously, so the test waits for the text
        // before checking the title.
        AppHost.waitUntil("bob's message", () -> AppHost.visibleTexts(talk.getWindow().getDecorView()).contains("Run tomorrow?"));
        assertEquals("bob", talk.getSupportActionBar().getTitle());
    }

    /** A push for another user is dropped; two pushes stack into one that opens the notifications list. */
    @Test
    public void pushesForOthersDroppedAndSeveralOpenTheList() throws Exception {
        AppHost.logIn("anna", "secret1");
        // user_id is bob's while anna is logged in, so this push must not show.
        push("user_id", bob.userId, "title", "bob", "message", "not for anna", "path", "/user/" + annaId);
        push("user_id", annaId, "title", "bob", "message", "wants to be your friend", "path", "/user/" + bob.userId);
        push("user_id", annaId, "title", "bob", "message", "likes your workout", "path", "/workout/1");
        // Two pushes for anna give one notification, not two.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The title is the _New_notifications format filled with the count 2.
        assertEquals(String.format(AppHost.context().getString(com.brirelor.R.string._New_notifications), 2),
                shadowOf(shown).getContentTitle().toString());
        LoginActivity login = AppHost.launch(LoginActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).get();
        StartPageActivity start = AppHost.launch(StartPageActivity.class, next(login, StartPageActivity.class)).get();
        // The "fragment" extra carries the resource id of the Notifications string; getIntExtra
        // gives 0 when it is missing.
        assertEquals(com.brirelor.R.string.Notifications, next(start, PlaceHolderActivity.class).getIntExtra("fragment", 0));
    }
}
