/*
 * Robolectric tests for the inbox and conversation screens, run against a server that AppHost
 * starts per test. setUp registers anna and bob, keeps a session for bob as the sender, and keeps
 * anna's id as the recipient, while anna is the one logged into the app. Messages are seeded by
 * server calls, and the tests then check list contents, toasts and the conversation stored on the
 * server. conversationWithBob seeds 25 messages and waits for the first page, and both
 * conversation tests start from it.
 */
package com.ixraria.brirelor.ui.messaging;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.logic.gcm.PushJobsTest;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.PlaceHolderActivity;
import com.ixraria.brirelor.ui.StartPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountSeed;

/** The inbox, a conversation with its older pages, sending a message. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    private AppHost host;
    private AccountSeed bob;
    private String annaId;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        host.server.register("bob", "pw", "bob@example.com");
        bob = AccountSeed.as(host.server, "bob", "pw");
        // Anna's session is kept only long enough to read her user id.
        annaId = AccountSeed.as(host.server, "anna", "secret1").userId;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Polls read this afresh on each check, because the screens fill in after server answers.
     */
    private String shown(android.app.Activity a) {
        return AppHost.visibleTexts(a.getWindow().getDecorView());
    }

    /** The drawer's Messages shows bob's conversation as unread; a tap opens it by bob's id. */
    @Test
    public void inboxOpensConversation() throws Exception {
        bob.call("/privatemessages/send", "user_id", annaId, "subject", "", "message", "Run tomorrow?");
        StartPageActivity start = AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1")).get();
        JobViews.drawer(start, R.string.Messages);
        final PlaceHolderActivity inbox = AppHost.launch(PlaceHolderActivity.class, next(start, PlaceHolderActivity.class)).get();
        AppHost.waitUntil("bob's conversation", () -> shown(inbox).contains("Run tomorrow?"));
        assertTrue(shown(inbox), shown(inbox).contains("bob"));
        // The unread marker is visible because anna has not yet opened the conversation.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.unread).getVisibility());
        Lists.tapRow((ListView) inbox.findViewById(R.id.listView), "bob");
        // The extra is an Integer under "userId", so bob's string id is converted for the
        // comparison to hold.
        assertEquals(Integer.valueOf(bob.userId), next(inbox, ConversationActivity.class).getSerializableExtra("userId"));
    }

    /** Bob has sent anna 25 messages; anna opens the conversation and sees its newest page. */
    private ConversationActivity conversationWithBob() throws Exception {
        // 25 messages exceed one page, leaving older ones for the scroll to load.
        for (int i = 1; i <= 25; i++) {
            bob.call("/privatemessages/send", "user_id", annaId, "subject", "", "message", "note " + i);
        }
        AppHost.logIn("anna", "secret1");
        final ConversationActivity talk = AppHost.launch(ConversationActivity.class,
                new Intent().putExtra("userId", Integer.valueOf(bob.userId))).get();
        final ListView list = (ListView) talk.findViewById(R.id.listView);
        // The newest page gives 21 adapter rows; once the older page has loaded, the count is 25.
        AppHost.waitUntil("the newest page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        return talk;
    }

    /** The newest page shows first, scrolling to the top loads older ones, a sent message appears. */
    @Test
    public void conversationPagesAndSends() throws Exception {
        final ConversationActivity talk = conversationWithBob();
        final ListView list = (ListView) talk.findViewById(R.id.listView);
        // The action bar is titled with the other user's name.
        assertEquals("bob", talk.getSupportActionBar().getTitle());
        // Scrolling to row 0 and reporting the idle state is what asks for the older page.
        Lists.scrollTo(list, 0);
        AppHost.waitUntil("the older page", () -> list.getAdapter().getCount() == 25);
        AppHost.settle(500); // a load delivers the cached copy, then the server's; the screen drops a reload asked for meanwhile

        ((EditText) talk.findViewById(R.id.newMessage)).setText("Yes, at six");
        talk.findViewById(R.id.sendMessageButton).performClick();
        AppHost.waitUntil("the sent message last", () -> "Yes, at six".equals(
                ((Model) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getString("message")));
        assertTrue(AccountSeed.as(host.server, "bob", "pw").call("/privatemessages/getConversation", "user_id", annaId,
                "start", "0").getJSONArray("messages").toString().contains("Yes, at six"));
    }

    /** Without a network: an older page and a send fail, the text stays; online again it is sent and shown. */
    @Test
    public void failedLoadAndSendRecover() throws Exception {
        final ConversationActivity talk = conversationWithBob();
        final ListView list = (ListView) talk.findViewById(R.id.listView);
        // Lets the first page's deliveries finish before the network is cut.
        AppHost.settle(500);
        ConnectivityManager network = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the older page load and the send both fail.
        shadowOf(network).setActiveNetworkInfo(null);
        Lists.scrollTo(list, 0);
        final EditText text = (EditText) talk.findViewById(R.id.newMessage);
        text.setText("Yes, at six");
        talk.findViewById(R.id.sendMessageButton).performClick();
        // After the failed send the text comes back into the input, so the later tap resends it
        // without retyping.
        AppHost.waitUntil("the unsent text back", () -> "Yes, at six".equals(text.getText().toString()));
        assertEquals("Network is not available", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        talk.findViewById(R.id.sendMessageButton).performClick();
        AppHost.waitUntil("the sent message last", () -> "Yes, at six".equals(
                ((Model) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getString("message")));

        // the same text once more is sent again
        text.setText("Yes, at six");
        talk.findViewById(R.id.sendMessageButton).performClick();
        // Splitting the JSON on the text gives 3 parts only when it occurs twice, for example "a X
        // b X c" splits into a, b and c.
        AppHost.waitUntil("both on the server", () -> bob.call("/privatemessages/getConversation", "user_id", annaId,
                "start", "0").getJSONArray("messages").toString().split("Yes, at six").length == 3);
    }

    /** A message push arriving while the inbox is shown reloads it. */
    @Test
    public void inboxReloadsOnPush() throws Exception {
        AppHost.logIn("anna", "secret1");
        // The inbox is opened directly through the fragment extra, with no trip through the
        // drawer.
        final PlaceHolderActivity inbox = AppHost.launch(PlaceHolderActivity.class,
                new Intent().putExtra("fragment", R.string.Messages)).get();
        // The empty state is awaited first, so the conversation that follows can only come from a
        // reload.
        AppHost.waitUntil("the empty inbox", () -> shown(inbox).contains(inbox.getString(R.string.No_conversations)));
        bob.call("/privatemessages/send", "user_id", annaId, "subject", "", "message", "Run tomorrow?");
        // The message already exists on the server; the simulated push for anna, with a path
        // naming bob's id, is what makes the open inbox reload.
        PushJobsTest.push("user_id", annaId, "title", "bob", "message", "sent you a message", "path", "/privatemessage/" + bob.userId);
        AppHost.waitUntil("bob's conversation", () -> shown(inbox).contains("Run tomorrow?"));
    }
}
