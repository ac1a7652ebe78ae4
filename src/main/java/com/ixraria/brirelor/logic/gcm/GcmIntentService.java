/*
 * Worker-thread handler for push messages. It reads the message type and logs send errors and
 * deletions. For normal messages it shows a notification only when the message's user_id matches
 * the user id stored in the app preferences, then runs a notification check against
 * BrireLorManager.latest. Every path ends by completing the wakeful intent.
 */
package com.ixraria.brirelor.logic.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.util.Utilities;

import roboguice.util.Ln;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super( "GcmIntentService" );
	}

	/**
	 * Bundle keys read from the incoming message extras.
	 */
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String ICON = "icon";
	private static final String SOUND = "sound";
	private static final String PATH = "path";

	@Override
	protected void onHandleIntent( Intent intent ) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );

		String messageType = gcm.getMessageType( intent );

		System.out.println( "messageType = " + messageType );

		// Empty extras skip all handling but still reach the wakeful completion below.
		if( !extras.isEmpty()){
			if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ){
				System.out.println( "Error: " + extras.toString() );
			} else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) ){
				System.out.println( "Deleted = " + extras.toString() );
			} else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) ) {

				String recipientUserId = extras.getString( "user_id" );

				// Only show notifications meant for the user logged in on this device
				SharedPreferences sharedPreferences = BrireLorService.getPreferences( this );
				// The default empty string keeps a device with no stored user from matching. A
				// missing recipient extra is null, and equals returns false for null, so no
				// notification is shown.
				String user_id = sharedPreferences.getString( S.User.user_id, "" );
				if( user_id.equals( recipientUserId ) ) {

					String title = extras.getString( TITLE );
					String message = extras.getString( MESSAGE );
					String icon = extras.getString( ICON );
					String path = extras.getString( PATH );
					Ln.d( "not: Notification received!" );
					System.out.println( "not: title = " + title );
					System.out.println( "not: message = " + message );
					System.out.println( "not: icon = " + icon );
					System.out.println( "not: path = " + path );
					// parseBoolean is true only for "true" in any letter case. A missing or other
					// value gives a silent notification.
					boolean sound = Boolean.parseBoolean( extras.getString( SOUND ) );

					Utilities.instance().sendNotification( this, title, message, icon, sound, path );
					// Failures here are caught so the wakeful completion below still runs.
					try {
						Utilities.instance().checkForNotifications( BrireLorManager.latest );
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached on every path, including empty extras and mismatched users, so the wakeful work
		// started for this intent is always marked complete.
		GcmBroadcastReceiver.completeWakefulIntent( intent );
	}


}
