/*
 * Application subclass that publishes itself through a static field, loads extra dex files, and
 * records crashes in preferences before passing them on. It also starts Intercom and creates one
 * shared analytics Tracker on demand.
 */
package com.ixraria.brirelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brirelor.R;

import io.intercom.android.sdk.Intercom;

public class BrireLorApplication extends Application {

	/**
	 * Shared label strings for data-load outcomes and network request categories.
	 */
	public static final String DATA_LOAD_CACHE = "Data load cache";
	public static final String DATA_LOAD_NETWORK = "Data load network";
	public static final String DATA_LOAD_FAIL = "Data load failed";
	public static final String CATEGORY_NETWORK_GET = "Network GET";
	public static final String CATEGORY_NETWORK_POST = "Network POST";
	public static final String CATEGORY_NETWORK_DELETE = "Network DELETE";

	/**
	 * Set in the constructor, so it stays null until the platform creates the Application.
	 */
	public static BrireLorApplication instance;

	private Tracker tracker = null;

	public BrireLorApplication(){
		instance = this;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
		// before other startup code.
		MultiDex.install( this );
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The previous handler is captured first. Querying it inside the new handler would return
		// the new handler and recurse.
		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Remember that the app crashed, then hand over to the previous handler
		Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException( Thread thread, Throwable throwable ) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( BrireLorApplication.this );
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean( "starting", true );
				// commit writes synchronously, so the flag is stored before the crash continues;
				// apply could be lost when the process dies.
				editor.commit();

				defaultUncaughtExceptionHandler.uncaughtException( thread, throwable );

			}
		} );

		Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

	}

	/**
	 * Synchronized so that concurrent first calls create only one Tracker.
	 */
	synchronized public Tracker getTracker(){
		if( tracker == null ){
			tracker = GoogleAnalytics.getInstance( this ).newTracker( R.xml.tracker );
		}
		return tracker;
	}

}
