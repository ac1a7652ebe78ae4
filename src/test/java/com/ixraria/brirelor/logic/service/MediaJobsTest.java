/*
 * Tests MediaPlayerService playing a coach task's audio, with the play, pause, open and dismiss
 * controls of its notification. setUp tells ShadowMediaPlayer the track's length so it can be
 * prepared. Robolectric only records started services and transport-control calls. deliverCommands
 * therefore hands every intent started for MediaPlayerService to one service instance.
 * routeToSession then runs the latest recorded action on the session's callback, as the platform
 * would. The tests tap the task's play button or start a notification action's intent, call
 * deliverCommands, and then check the button image and the notification's first action.
 */
package com.ixraria.brirelor.logic.service;

import static com.ixraria.brirelor.ui.JobViews.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirelor.R;
import com.ixraria.brirelor.AppHost;
import com.ixraria.brirelor.ui.JobViews;
import com.ixraria.brirelor.ui.LoginActivity;
import com.ixraria.brirelor.ui.StartPageActivity;
import com.ixraria.brirelor.ui.coaches.NewCoachActivity;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.messaging.Lists;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A task's audio played by MediaPlayerService, with the controls of its notification. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private AppHost host;
    /**
     * One instance, built at the first command and reused for every later one, as Android keeps
     * one running service; null until then.
     */
    private MediaPlayerService player;
    /**
     * Incremented for each delivered command and passed to onStartCommand.
     */
    private int startId;
    /**
     * The last action already run on the session, so the same recorded action is not run twice; -1
     * means none yet. As a result, an action equal to the previous one is not forwarded again
     * until this is reset.
     */
    private long routed = -1;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.server.register("anna", "secret1", "anna@example.com");
        // The track is registered as 60000 ms long and ready with no preparation delay; without
        // this entry ShadowMediaPlayer cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.server.url() + "/media/breathing.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Hands the commands started for MediaPlayerService to the one running service, as Android does. */
    private void deliverCommands() throws Exception {
        Intent started;
        // getNextStartedService returns null once the queue is empty; intents for other services
        // are consumed and ignored.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MediaPlayerService.class.getName().equals(started.getComponent().getClassName())) {
                if (player == null) {
                    // Created with the first intent; later intents reach only onStartCommand, so
                    // the service's state carries over between commands.
                    player = Robolectric.buildService(MediaPlayerService.class, started).create().get();
                }
                player.onStartCommand(started, 0, ++startId);
                // A command may make the service call its controller, so that action is forwarded
                // after each one.
                routeToSession();
            }
        }
        // Lets posted work such as button and notification updates run before the caller checks.
        AppHost.settle(100);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there, not inherited.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * What Android's media session service does with a controller's command and Robolectric only
     * records: the session's callback runs it.
     */
    private void routeToSession() throws Exception {
        MediaControllerCompat controller = (MediaControllerCompat) field(player, "mediaController");
        // The shadow records the last action performed through the controller's transport
        // controls.
        long action = shadowOf(((MediaController) controller.getMediaController()).getTransportControls()).getLastPerformedAction();
        if (action == routed) {
            return;
        }
        routed = action;
        MediaSession session = (MediaSession) ((MediaSessionCompat) field(player, "mediaSession")).getMediaSession();
        // The callback sits two levels down: the session's mCallback holder, then the mCallback
        // inside it.
        MediaSession.Callback callback = (MediaSession.Callback) field(field(session, "mCallback"), "mCallback");
        // Only play, pause and stop are run; any other recorded action is left alone.
        if (action == PlaybackState.ACTION_PLAY) {
            callback.onPlay();
        } else if (action == PlaybackState.ACTION_PAUSE) {
            callback.onPause();
        } else if (action == PlaybackState.ACTION_STOP) {
            callback.onStop();
        }
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under id 1234; null means no notification is shown.
        return shadowOf(manager).getNotification(1234);
    }

    /** Waits for the notification to offer the action (its large icon loads first). */
    private static void controls(final String action) throws Exception {
        AppHost.waitUntil("the notification offering " + action, () -> {
            JobViews.animate(); // Picasso hands its loads over after a short delay on the host's clock
            // Playing offers "action_pause" and paused offers "action_play" as the first action,
            // which is how the tests read the player's state.
            return shown() != null && action.equals(shadowOf(shown().actions[0].actionIntent).getSavedIntent().getAction());
        });
    }

    /** Opens the coach program's audio task and waits for its play button. */
    private static ActivityController<NotationDetailsActivity> openTask() throws Exception {
        // Coach 0's program holds the "Breathing exercise" task.
        NewCoachActivity coach = AppHost.launch(NewCoachActivity.class, new Intent().putExtra("coach", 0)).get();
        final ListView program = (ListView) coach.findViewById(R.id.coachProgramListView);
        // The program list fills asynchronously.
        AppHost.waitUntil("the program", () -> program.getAdapter().getCount() > 0);
        Lists.tapRow(program, "Breathing exercise");
        ActivityController<NotationDetailsActivity> task = AppHost.launch(NotationDetailsActivity.class, next(coach, NotationDetailsActivity.class));
        // Returns the controller, not the activity, so the caller can later run the screen through
        // pause, stop and destroy.
        AppHost.waitUntil("the audio row", () -> task.get().findViewById(R.id.playBtn) != null);
        return task;
    }

    /**
     * The task opened again while its audio is paused; played from the notification before a
     * row there is tapped, its row still plays and pauses; the screens left no longer listen.
     */
    @Test
    public void taskOpenedAgainFollowsThePlayer() throws Exception {
        AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1"));
        ActivityController<NotationDetailsActivity> first = openTask();
        first.get().findViewById(R.id.playBtn).performClick();
        deliverCommands();
        controls("action_pause");
        // Starting the first action's saved intent acts as a tap on the notification's pause.
        RuntimeEnvironment.getApplication().startService(shadowOf(shown().actions[0].actionIntent).getSavedIntent());
        deliverCommands();
        controls("action_play");

        // The task is opened again while the audio is paused; deliverCommands then handles any
        // command the new screen starts.
        ActivityController<NotationDetailsActivity> again = openTask();
        deliverCommands();
        // The audio is played from the notification before the new screen's row is tapped.
        RuntimeEnvironment.getApplication().startService(shadowOf(shown().actions[0].actionIntent).getSavedIntent());
        deliverCommands();
        controls("action_pause");
        ImageView button = (ImageView) again.get().findViewById(R.id.playBtn);
        button.performClick();
        deliverCommands();
        // The first tap on the new row shows the pause image, and the second tap shows the play
        // image.
        assertEquals(R.drawable.paus, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        deliverCommands();
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        controls("action_play");

        first.pause().stop().destroy();
        again.pause().stop().destroy();
        // The destroyed screen must no longer be registered for "action_play" broadcasts.
        shadowOf(RuntimeEnvironment.getApplication()).assertNoBroadcastListenersOfActionRegistered(again.get(), "action_play");
    }

    /** Play from the task, pause and open from the notification, swipe it away to stop. */
    @Test
    public void taskAudioWithNotificationControls() throws Exception {
        AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1"));
        NewCoachActivity coach = AppHost.launch(NewCoachActivity.class, new Intent().putExtra("coach", 0)).get();
        final ListView program = (ListView) coach.findViewById(R.id.coachProgramListView);
        AppHost.waitUntil("the program", () -> program.getAdapter().getCount() > 0);
        Lists.tapRow(program, "Breathing exercise");
        NotationDetailsActivity task = AppHost.launch(NotationDetailsActivity.class, next(coach, NotationDetailsActivity.class)).get();
        AppHost.waitUntil("the audio row", () -> task.findViewById(R.id.playBtn) != null);
        ImageView button = (ImageView) task.findViewById(R.id.playBtn);
        button.performClick();
        deliverCommands();
        assertEquals(R.drawable.paus, shadowOf(button.getDrawable()).getCreatedFromResId());
        controls("action_pause");
        Notification playing = shown();
        // The notification's title and text are the task's.
        assertEquals("Breathing exercise", shadowOf(playing).getContentTitle().toString());
        assertEquals("Calm breathing", shadowOf(playing).getContentText().toString());

        RuntimeEnvironment.getApplication().startService(shadowOf(playing.actions[0].actionIntent).getSavedIntent());
        deliverCommands();
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        controls("action_play");

        // The content intent goes through the login and start screens to NotationDetailsActivity
        // with notation_type "task".
        LoginActivity tapped = AppHost.launch(LoginActivity.class, shadowOf(shown().contentIntent).getSavedIntent()).get();
        StartPageActivity routed = AppHost.launch(StartPageActivity.class, next(tapped, StartPageActivity.class)).get();
        assertEquals("task", next(routed, NotationDetailsActivity.class).getStringExtra("notation_type"));
        // The task reached from the notification is the one held under "background_data_workout".
        assertEquals("Breathing exercise", BackgroundData.get("background_data_workout").getString("title"));

        // The notification's delete intent, sent when it is swiped away, stops playback: the
        // notification goes and the row shows play again.
        AppHost.launch(LoginActivity.class, shadowOf(shown().deleteIntent).getSavedIntent());
        deliverCommands();
        assertNull(shown());
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * A track that can't be read stops, and the next play loads it again; the notification's
     * controls come also when the large icon fails to load or none is stored.
     */
    @Test
    public void unreadableTrackOrIconStillGivesControls() throws Exception {
        String track = host.server.url() + "/media/breathing.wav";
        // Preparing this source now throws IOException, so playback stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(track), new IOException("unreadable"));
        AppHost.launch(StartPageActivity.class, AppHost.logIn("anna", "secret1"));
        ImageView button = (ImageView) openTask().get().findViewById(R.id.playBtn);
        button.performClick();
        deliverCommands();
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertNull(shown());

        // Clears the registered exception and media info before the track is registered again as
        // readable.
        ShadowMediaPlayer.resetStaticState();
        routed = -1; // the stop ran inside the session, not through its controls
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        button.performClick();
        deliverCommands();
        assertEquals(R.drawable.paus, shadowOf(button.getDrawable()).getCreatedFromResId());
        controls("action_pause");
        // The next play loaded the track again, and the player is really playing.
        assertTrue(((MediaPlayer) field(player, "mediaPlayer")).isPlaying());

        android.content.SharedPreferences playing = AppHost.context().getSharedPreferences("currently_playing_pref", 0);
        // A large icon address is stored; loading it fails, but the controls must still come.
        playing.edit().putString("large_icon", host.server.url() + "/images/999.jpg").commit();
        button.performClick();
        deliverCommands();
        controls("action_play");
        // With no icon stored at all, the controls must still come.
        playing.edit().remove("large_icon").commit();
        button.performClick();
        deliverCommands();
        controls("action_pause");
    }
}
