/*
 * Android service that plays one audio URL and shows a media notification with a play or pause
 * button. Each start command builds the player and media session on first use, then reloads the
 * track metadata from the currently_playing_pref preferences. It then turns the intent's action
 * into a transport control call. The session callbacks set the status, drive the MediaPlayer and
 * rebuild the notification, whose buttons send intents back to this same service. A
 * currently_playing action is answered with a broadcast naming the URL being played.
 */
package com.ixraria.brirelor.logic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.ixraria.brirelor.ui.LoginActivity;
import com.brirelor.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

public class MediaPlayerService extends Service {

	/**
	 * These are the playback states held in status; only STATUS_PLAYING is ever tested, when
	 * answering currently_playing.
	 */
	private static final int STATUS_STOPPED = 0;
	private static final int STATUS_PLAYING = 1;
	private static final int STATUS_PAUSED = 2;
	/**
	 * Created once in initMediaSessions. handleIntent drives playback through the controller's
	 * transport controls, which reach the callback set on this session.
	 */
	private MediaSessionCompat mediaSession;
	private MediaControllerCompat mediaController;

	private MediaPlayer mediaPlayer;
	/**
	 * Cleared at the end of initMediaSessions, so the player and session are built on the first
	 * onStartCommand only.
	 */
	private boolean firstStart = true;
	private String largeIcon = "";
	private Target largeIconTarget;
	/**
	 * This is the URL currently loaded into the player. onPlay compares it with url to choose
	 * between loading and resuming, and because it starts empty, the first play of a non-empty url
	 * loads it.
	 */
	private String currentlyPlaying = "";
	/**
	 * Position saved by onPause and restored by onPlay when the same url resumes.
	 */
	private int currentPosition;
	/**
	 * Refreshed from preferences on every start command. title heads the notification and labels
	 * its button, audioTitle is its text, and url is what onPlay loads.
	 */
	private String title;
	private String audioTitle;
	private String url;
	private int status;

	private static MediaPlayerService instance;
	/**
	 * Sent as the task extra of the notification's content intent.
	 */
	private String task;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		mediaPlayer.release();
		super.onDestroy();
	}

	public MediaPlayerService getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent mIntent) {
		return null;
	}

	private void handleIntent(Intent mIntent) {

		// Start commands without an intent or without an action do nothing and send no broadcast.
		if (mIntent == null || mIntent.getAction() == null) {
			return;
		}

		String action = mIntent.getAction();

		// A broadcast with the same action follows every action, whether recognised or not, so
		// listeners hear play, pause and stop requests as well as the currently_playing reply.
		Intent i = new Intent();
		i.setAction(action);

		if (action.equalsIgnoreCase("action_play")) {
			// Transport controls route into the session callback set in initMediaSessions, where
			// the player work happens.
			mediaController.getTransportControls().play();
		} else if (action.equalsIgnoreCase("action_pause")) {
			mediaController.getTransportControls().pause();
		} else if (action.equalsIgnoreCase("action_stop")) {
			mediaController.getTransportControls().stop();
		} else if (action.equalsIgnoreCase("currently_playing")) {
			// The reply carries the url only while playing; when paused or stopped it carries an
			// empty string.
			if (status == STATUS_PLAYING) {
				i.putExtra("currentlyPlaying", currentlyPlaying);
			} else {
				i.putExtra("currentlyPlaying", "");
			}
		}

		sendBroadcast(i);
	}

	private void buildNotification(final NotificationCompat.Action action) {

		final android.support.v7.app.NotificationCompat.MediaStyle style =
				new android.support.v7.app.NotificationCompat.MediaStyle();

		style.setMediaSession(mediaSession.getSessionToken());
		style.setShowCancelButton(true);

		final Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);

		// The app icon is used only when largeIcon is null or empty. Otherwise it is recycled
		// unused and the notification waits for Picasso.
		if (largeIcon == null || largeIcon.isEmpty()) {
			sendNotification(action, style, image);
		} else {
			image.recycle();
			// Picasso keeps a target only weakly, so the field holds it until the icon has loaded.
			largeIconTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {}
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// The app icon is decoded afresh here because the first bitmap was already
					// recycled.
					sendNotification(action, style, BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
				}
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					sendNotification(action, style, bitmap);
				}
			};
			Picasso.with(getApplicationContext()).load(largeIcon).into(largeIconTarget);
		}

	}

	private void sendNotification(NotificationCompat.Action action,
			android.support.v7.app.NotificationCompat.MediaStyle style, Bitmap image) {

		// Dismissing the notification opens LoginActivity with stopmedia set. Request code 1 keeps
		// this PendingIntent apart from the content one, which uses 0 and targets the same
		// activity.
		Intent deleteIntent = new Intent(getApplicationContext(), LoginActivity.class);
		deleteIntent.putExtra("stopmedia", true);
		PendingIntent deletePendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, deleteIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		final Intent intent = new Intent(getApplicationContext(),
				LoginActivity.class);

		intent.putExtra("task", task);
		intent.putExtra("from_notification", true);
		intent.putExtra("path", "/task");
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so the
		// latest task value replaces the old one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder noti = new android.support.v7.app.NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.app_icon_notification)

		.setLargeIcon(image).setContentTitle(title).setContentText(audioTitle)
				.setDeleteIntent(deletePendingIntent)
				.setContentIntent(pendingIntent)
				.setStyle(style);


		// There is exactly one button: pause while playing, play while paused, as chosen by the
		// callbacks.
		noti.addAction(action);


		NotificationManager notificationManager = (NotificationManager) getSystemService(
				NOTIFICATION_SERVICE);

		Notification notification = noti.build();
		// The fixed id 1234 makes each call replace the previous notification, and onStop cancels
		// that same id.
		notificationManager.notify(1234, notification);
	}

	private void getMetadata() {
		// These keys are read on every start command, so whoever starts the service must write
		// them first; a missing key becomes an empty string.
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
				"currently_playing_pref", MODE_PRIVATE);

		largeIcon = sharedPreferences.getString("large_icon", "");
		title = sharedPreferences.getString("title", "");
		audioTitle = sharedPreferences.getString("audio_title", "");
		url = sharedPreferences.getString("url", "");
		task = sharedPreferences.getString("task", "");
	}

	private NotificationCompat.Action generateAction(int icon, String intentAction) {
		Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
		intent.setAction(intentAction);
		// All buttons share request code 1 and flags 0. Play and pause PendingIntents differ only
		// by their action, which intent matching does compare.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
		return new NotificationCompat.Action.Builder(icon, title,
				pendingIntent).build();

	}

	@Override
	public int onStartCommand(Intent mIntent, int flags, int startid) {

		// The player and session are built on the first start only; later commands reuse them.
		if (firstStart) {
			initMediaSessions();
		}

		// Metadata loads before the action runs, so a play sees the url written just before this
		// start.
		getMetadata();

		handleIntent(mIntent);
		return super.onStartCommand(mIntent, flags, startid);
	}

	private void initMediaSessions() {
		mediaPlayer = new MediaPlayer();

		ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(),MediaPlayerService.class.getName());

		mediaSession = new MediaSessionCompat(getApplicationContext(), "Brirelor",
				mediaButtonReceiver, null);

		try {
			mediaController = new MediaControllerCompat(getApplicationContext(),
					mediaSession.getSessionToken());
		} catch (RemoteException e) {

			e.printStackTrace();
		}

		mediaSession.setActive(true);
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		mediaSession.setCallback(new MediaSessionCompat.Callback() {

			@Override
			public void onPlay() {
				super.onPlay();
				MediaPlayerService.this.status = STATUS_PLAYING;

				Log.e("MediaService", "onPlay");


				// A new url is loaded from scratch, the same one resumes where it was paused
				if (url != null && currentlyPlaying != null && !currentlyPlaying.equals(url)) {
					currentlyPlaying = url;
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(url);
						// prepare() is synchronous, so loading blocks until the source is ready or
						// throws.
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						// Not loaded: stopped as by the stop action, and the next play loads it again.
						currentlyPlaying = "";
						onStop();
						return;
					}
				} else {
					// Resuming restores the position saved by onPause, which is 0 if nothing has
					// been paused yet.
					mediaPlayer.seekTo(currentPosition);
				}
				mediaPlayer.start();
				// While playing, the notification offers pause.
				buildNotification(generateAction(android.R.drawable.ic_media_pause, "action_pause"));
			}

			@Override
			public void onPause() {
				super.onPause();

				MediaPlayerService.this.status = STATUS_PAUSED;

				Log.e("MediaService", "onPause");
				// The position is saved before pausing so that onPlay can seek back to it.
				currentPosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.pause();
				// While paused, the notification offers play.
				buildNotification(generateAction(android.R.drawable.ic_media_play, "action_play"));
			}

			@Override
			public void onStop() {
				super.onStop();
				MediaPlayerService.this.status = STATUS_STOPPED;

				Intent i = new Intent();

				// This broadcast also goes out when onPlay falls back to onStop after a failed
				// load.
				i.setAction("action_stop");

				sendBroadcast(i);
				Log.e("MediaService", "onStop");
				NotificationManager notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(NOTIFICATION_SERVICE);
				// Removes the notification posted under 1234 by sendNotification.
				notificationManager.cancel(1234);

				Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
				// Stopping the service leads to onDestroy, which releases the player.
				stopService(intent);
			}
		});

		firstStart = false;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mediaSession.release();
		return super.onUnbind(intent);
	}


}
