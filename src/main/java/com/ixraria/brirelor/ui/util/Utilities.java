/*
 * Gathers helpers for screens: image loading and sizing through Picasso, relative-time text
 * through Joda-Time, analytics and Intercom calls, notification building, bar charts, banner web
 * views, settings sync, and conversion between the user's chosen units and metric API values.
 * Instance methods share one lazily created Utilities object, which holds the measurement display
 * order, a cached Picasso and the decimal symbols, so callers reach them through instance().
 * Static helpers take their context, views and models as arguments and keep state in
 * SharedPreferences: unread counts in the service preferences, the push count and messages in the
 * "api" file, and settings in the default preferences. Network calls go through BrireLorManager
 * with ModelListener callbacks, which write results back into those preferences or into views.
 */
package com.ixraria.brirelor.ui.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.primitives.Ints;
import com.ixraria.brirelor.BrireLorApplication;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetUserRequest;
import com.ixraria.brirelor.logic.request.diary.TriggerImportRequest;
import com.ixraria.brirelor.logic.request.notifications.GetNumberOfUnreadNotificationsRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.LoginActivity;
import com.ixraria.brirelor.ui.diary.ImportCompleteDialog;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The constructor is private, so instance() is the only way to get an object; the constructor also
 * fills the static priority list.
 */
public class Utilities {

	/**
	 * Keys under which checkForNotifications stores the new message count and the unread
	 * notification count in the service preferences; PUSH_NOTIFICATIONS counts the notifications
	 * posted by sendNotification in the "api" preferences.
	 */
	public static final String NEW_MESSAGES = "messageCount";
	public static final String PUSH_NOTIFICATIONS = "pushNotifications";
	public static final String UNREAD_NOTIFICATIONS = "unreadNotifications";

	/**
	 * Intent extra keys; sendNotification sets FROM_NOTIFICATION to true and PATH to the action id
	 * on the intent that opens LoginActivity.
	 */
	public static final String FROM_NOTIFICATION = "from_notification";
	public static final String PATH = "path";
	public static final String TASK = "task";
	public static final String STOP_MEDIA = "stopmedia";
	
	/**
	 * NOTIFICATION_MESSAGE holds the newline-joined text of posted notifications;
	 * NOTIFICATION_DELETED_ACTION is the action of the broadcast sent when the user dismisses the
	 * notification.
	 */
	public static final String NOTIFICATION_MESSAGE = "notification_message";
	public static final String NOTIFICATION_DELETED_ACTION = "DELETE_ACTION";

	/**
	 * Created on the first call to instance().
	 */
	private static Utilities instance = null;
	/**
	 * Measurement type ids in display order; sortMeasurements ranks each item by its position in
	 * this list.
	 */
	private static final List<Integer> priority = new ArrayList<Integer>();

	/**
	 * Primary timestamp parser: ISO 8601 with an offset and no fractional seconds.
	 */
	private static DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis();

	/**
	 * Created from the first non-null context passed to loadAndFitScreen or niceLoad, then reused.
	 */
	private Picasso picasso;
	/**
	 * The id is fixed, so each posted notification replaces the previous one instead of stacking.
	 */
	private int NOTIFICATION_ID = 1;
	/**
	 * Default-locale symbols with the decimal separator forced to '.', so numbers formatted with
	 * them use a dot in every locale.
	 */
	private DecimalFormatSymbols decimalFormatSymbols;
	
	/**
	 * Callback that triggerImports runs after a successful import that brought in at least one
	 * item.
	 */
	public interface TriggerImportsNotifier {
		void onRefresh();
	}
	
	/**
	 * Sorts items in place by the position of their id field in the priority list. For example,
	 * type 15 sorts before type 3 because it sits at index 1 against index 3. A missing field
	 * reads as 0, and a type absent from the list gets index -1, so such items sort before all
	 * listed types. Collections.sort is stable, so items with equal ranks keep their input order.
	 */
	public void sortMeasurements(List<Model> items, final String id) {

		Collections.sort(items, new Comparator<Model>() {

			@Override
			public int compare(Model lhs, Model rhs) {

				int lhInt = lhs.getInt(id, 0);
				int rhInt = rhs.getInt(id, 0);

				int lhPrio = priority.indexOf(lhInt);
				int rhPrio = priority.indexOf(rhInt);
				return Ints.compare(lhPrio, rhPrio);
			}
		});
	}

	/**
	 * A second construction would append the ids to the shared static list again; instance()
	 * prevents that by constructing once.
	 */
	private Utilities() {
		// display order of measurement types
		priority.add(1);
		priority.add(15);
		priority.add(16);
		priority.add(3);
		priority.add(13);
		priority.add(4);
		priority.add(10);
		priority.add(8);
		priority.add(12);
		priority.add(2);
		priority.add(5);
		priority.add(17);
		priority.add(9);
		priority.add(6);
		priority.add(11);
		priority.add(7);
		priority.add(14);
		decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
	}

	public DecimalFormatSymbols getDecimalFormatSymbols() {
		return decimalFormatSymbols;
	}

	/**
	 * Creates the object on the first call and returns the same one afterwards; there is no
	 * synchronization.
	 */
	public static Utilities instance() {
		if (instance == null) {
			instance = new Utilities();
		}
		return instance;
	}

	/**
	 * Returns true and shows the string resource as a short toast when the network checker of
	 * BrireLorService reports no connection, so callers can return early. Returns false and shows
	 * nothing when online. BrireLorService.instance must be set before this is called.
	 */
	public static boolean toastOffline(Context context, int text) {
		NetworkStateChecker networkStateChecker = BrireLorService.instance.getNetworkStateChecker();
		boolean available = networkStateChecker.isNetworkAvailable(context);
		if (!available) {
			Toast.makeText(context, context.getResources().getString(text), Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * Decodes the drawable at one eighth of its width and height through inSampleSize, so an
	 * 800x800 resource comes back as 100x100, with 1/64 of the pixels. The reduced resolution is
	 * the whole effect; no further filtering is applied.
	 */
	public static Bitmap blurImage(Context context, int vector) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		Bitmap scaled = BitmapFactory.decodeResource(context.getResources(), vector, options);
		return scaled;
	}
	
	/**
	 * Fits the bitmap to the full display width with no padding.
	 */
	public int[] getMaxImageSize(Bitmap result, Resources res) {
		return getMaxImageSize(result, res, 0);
	}

	/**
	 * Scales the bitmap by the smaller of the width and height ratios, so the result fits the
	 * display and keeps its aspect ratio; returns {width, height}. Example: a 1080x1920 display
	 * with padding 0 and a 540x540 bitmap gives ratios 2.0 and about 3.56, so 2.0 wins and the
	 * size is 1080x1080. Small images are scaled up as well as down.
	 */
	public int[] getMaxImageSize(Bitmap result, Resources res, int horizontalPadding) {

		int[] sizes = new int[2];
		// Get device dimensions
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		int deviceHeight = displayMetrics.heightPixels;
		int deviceWidth = displayMetrics.widthPixels - horizontalPadding;

		float bmapWidth = result.getWidth();
		float bmapHeight = result.getHeight();
		float multiplier_wr = deviceWidth / bmapWidth;
		float multiplier_hr = deviceHeight / bmapHeight;

		float ratio_multiplier = multiplier_wr;

		if (multiplier_hr < multiplier_wr) {
			ratio_multiplier = multiplier_hr;
		}

		// The casts truncate, so a side can come out one pixel short of the exact product.
		int new_bmapWidth = (int) (bmapWidth * ratio_multiplier);
		int new_bmapHeight = (int) (bmapHeight * ratio_multiplier);
		
		sizes[0] = new_bmapWidth;
		sizes[1] = new_bmapHeight;
		
		return sizes;
	}

	/**
	 * Loads the image at path asynchronously. Once it arrives, sizes imageView to the fitted
	 * dimensions from getMaxImageSize with horizontalPadding taken off the width, crops to fill
	 * and adds a 10 pixel bottom margin. The image view must sit in a LinearLayout, because
	 * LinearLayout params replace its own. A failed load leaves the view unchanged.
	 */
	public void loadAndFitScreen(final Context context, String path, final ImageView imageView,
			final int horizontalPadding) {

		if (picasso == null) {
			picasso = Picasso.with(context);
		}

		Target target = new Target() {

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}

			@Override
			public void onBitmapLoaded(Bitmap result, Picasso.LoadedFrom from) {

				// Picasso delivers target callbacks on the main thread, so changing the view's
				// layout here is allowed.
				int[] sizes = getMaxImageSize(result, context.getResources(), horizontalPadding);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizes[0], sizes[1]);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				lp.setMargins(0, 0, 0, 10);
				imageView.setLayoutParams(lp);
				imageView.setImageBitmap(result);
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
			}
		};
		// Picasso keeps a target only weakly, so the image view holds it until the load is done.
		imageView.setTag(target);
		picasso.load(path).into(target);
	}
	
	/**
	 * Same as the four-argument form with no padding.
	 */
	public void loadAndFitScreen(final Context context, String path, final ImageView imageView) {
		loadAndFitScreen(context, path, imageView, 0);
	}

	/**
	 * Returns a Picasso request for path without starting it; the caller adds options and a
	 * target. A URL that starts with the http host checked below is switched to https. A null
	 * context works only after an earlier call has created Picasso, because otherwise picasso is
	 * still null.
	 */
	public RequestCreator niceLoad(Context context, String path) {

		if (context != null) {
			if (picasso == null) {
				picasso = Picasso.with(context);
			}
		}
		
		String photoPath = path;
		
		if (path != null && photoPath.startsWith("http://graph.facebook.com")) {
			photoPath = photoPath.replace("http://", "https://");
		}

		return picasso.load(photoPath);

	}

	/**
	 * Hides the keyboard for whichever view of the activity holds it, using the decor view's
	 * window token; the activity must have a window.
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * View holder helper for adapters. On a fresh inflate, it builds a Holder from the view and
	 * the number of ids, looks up every id in holdViews once, and stores the Holder as the view's
	 * tag. A recycled view skips all of this and returns its stored Holder, so a convertView must
	 * have been created by this method with the same ids.
	 */
	public static Holder hold(View convertView, int resource, ViewGroup parent, LayoutInflater inflater, int... holdViews) {

		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
			Holder holder = new Holder(convertView, holdViews.length);
			for (int id : holdViews) {
				holder.put(id, convertView.findViewById(id));
			}
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		return holder;
	}

	/**
	 * Both overloads write the output of timeAgoString into the text view.
	 */
	public static void timeAgo(Context context, TextView timeAgo, String createdAt) {
		String timeSinceUpdate = timeAgoString(context, createdAt);
		timeAgo.setText(timeSinceUpdate);
	}

	public static void timeAgo(Context context, TextView timeAgo, DateTime dt) {
		String timeSinceUpdate = timeAgoString(context, dt);
		timeAgo.setText(timeSinceUpdate);
	}
	
	/**
	 * Parses createdAt as ISO without millis first, then as "yyyy-MM-dd HH:mm:ss" in the default
	 * zone. If both parses fail, the exception from the second one propagates. A null createdAt
	 * yields an empty string.
	 */
	public static String timeAgoString(Context context, String createdAt) {

		String agoString = "";

		if (createdAt != null) {
			DateTime dt;
			try {
				dt = dateTimeFormatter.parseDateTime(createdAt);
			} catch (Exception e) {
				// try alternative format
				DateTimeFormatter instance = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
				dt = instance.parseDateTime(createdAt);
			}

			agoString = timeAgoString(context, dt);
		}
		return agoString;
	}

	/**
	 * Builds relative text from a day-time period between dt and now. More than 365 days shows
	 * month name, day and year. More than one day shows month name and day. Otherwise only the
	 * largest non-zero unit among days, hours and minutes is shown, falling back to seconds,
	 * followed by the ago string. Examples: 1 day 3 hours gives the count 1 with the days plural;
	 * 5 hours 20 minutes gives 5 with the hours plural.
	 */
	private static String timeAgoString(Context context, DateTime dt) {

		Resources res = context.getResources();

		StringBuilder agoString = new StringBuilder();

		// PeriodType.dayTime has no month or year fields, so long spans stay in the days field and
		// the 365 comparison works on total days.
		Period diff = new Period(dt, DateTime.now(), PeriodType.dayTime());

		if (diff.getDays() > 365) {

			// Month names come from the default locale.
			String yyyy = dt.toString("MMMM dd yyyy");
			agoString.append(yyyy);

		} else  if (diff.getDays() > 1) {

			String dd = dt.toString("MMMM dd");
			agoString.append(dd);

		} else {

			// Each call appends and returns true when its field is positive, and the chain stops
			// at the first such field. Seconds append even at 0, so the text is never only the ago
			// string.
			if (!handlePeriodField(res, agoString, diff.getDays(), R.plurals.days)) {
				if (!handlePeriodField(res, agoString, diff.getHours(), R.plurals.hours)) {
					if (!handlePeriodField(res, agoString, diff.getMinutes(), R.plurals.minutes)) {
						handlePeriodField(res, agoString, diff.getSeconds(), R.plurals.seconds);
					}
				}
			}

			agoString.append(" ").append(res.getString(R.string.ago));
		}
		return agoString.toString();
	}

	/**
	 * Negative values, which arise when dt is in the future, are clamped to 0. The plural form is
	 * chosen for the count, lower-cased, and appended after the number and a space.
	 */
	private static boolean handlePeriodField(Resources res, StringBuilder agoString, int value, int field) {
		boolean handled;
		value = Math.max(0, value);
		if (value > 0 || field == R.plurals.seconds) {
			agoString.append(value).append(" ").append(res.getQuantityString(field, value).toLowerCase());
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Fetches the unread counts through loadOnce. It stores the notification count under
	 * UNREAD_NOTIFICATIONS and the message count under NEW_MESSAGES in the service preferences. A
	 * failure only prints the stack trace, so the stored counts keep their old values.
	 */
	public void checkForNotifications(final BrireLorManager brireLorManager) {
		GetNumberOfUnreadNotificationsRequest loadable = new GetNumberOfUnreadNotificationsRequest();
		loadable.setExpire(-1L);
		brireLorManager.loadOnce(loadable, new ModelListener() {

			@Override
			public void onRequestSuccess(Model result) {
				Integer numberOfUnreadNotifications = result.getInt("new_notifications_count");
				Integer messagesCount = result.getInt("new_messages_count");
				System.out.println("mess: messagesCount = " + messagesCount);
				System.out.println("mess: numberOfUnreadNotifications = " + numberOfUnreadNotifications);


				SharedPreferences prefs = BrireLorService.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(Utilities.UNREAD_NOTIFICATIONS, numberOfUnreadNotifications);
				edit.putInt(Utilities.NEW_MESSAGES, messagesCount);
				// commit writes synchronously, so later readers on this thread see both counts.
				edit.commit();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				spiceException.printStackTrace();
			}
		});

	}

	/**
	 * Uses the fragment's own log name when it is a BrireLorFragment, otherwise its full class
	 * name, which trackViewName then shortens.
	 */
	public void trackViewFragment(Fragment fragment) {
		String logName;
		if (fragment instanceof BrireLorFragment) {
			BrireLorFragment brireLorFragment = (BrireLorFragment) fragment;
			logName = brireLorFragment.getLogName();
		} else {
			logName = fragment.getClass().getName();
		}
		trackViewName(logName);
	}	

	/**
	 * Applies the same naming rule as trackViewFragment, for activities.
	 */
	public void trackViewActivity(Activity activity) {

		String logName;

		if (activity instanceof BrireLorActivity) {
			BrireLorActivity brireLorActivity = (BrireLorActivity) activity;
			logName = brireLorActivity.getLogName();
		} else {
			logName = activity.getClass().getName();
		}
		
		trackViewName(logName);
	}

	/**
	 * Strips the UI package prefix and turns dots into slashes. For example,
	 * "com.ixraria.brirelor.ui.diary.DiaryFragment" becomes "diary/DiaryFragment". The screen name
	 * stays set on the tracker for later hits.
	 */
	public void trackViewName(String logName) {
		Tracker tracker = BrireLorApplication.instance.getTracker();
			
		String screenName = logName.replace("com.ixraria.brirelor.ui.", "");
		screenName = screenName.replace(".", "/");
		tracker.setScreenName(screenName);

		System.out.println("GA: On page: " + screenName);

		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Prints the event to standard out, then sends one event hit with the four fields to the
	 * application tracker.
	 */
	public void trackEvent(String category, String action, String label, long value) {
		System.out.println("GA: On Event: " + category + " "  + action + " " + label + " " + value);

		Tracker tracker = BrireLorApplication.instance.getTracker();

		// Build and send an Event.
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}

	/**
	 * Fetches the current user with expiry 0 and registers them with Intercom using email, id, a
	 * display name and the creation timestamp. The display name is the first name, a space and the
	 * last name, so a user with only a last name gets a leading space. When both names are null,
	 * the username is used instead. A failure is only printed.
	 */
	public void sendIntercomLogin(final BrireLorManager brireLorManager) {
		GetUserRequest getUserRequest = (GetUserRequest) new GetUserRequest(null, null).setExpire(0L);
		brireLorManager.loadOnce(getUserRequest, new ModelListener() {

			@Override
			public void onRequestSuccess(Model result) {
				Model resultModel = result.getModel("user");
				String firstName = resultModel.getString("firstname");
				String lastName = resultModel.getString("lastname");
				String name = "";
				if (firstName != null) {
					name += firstName;
				}
				if (lastName != null) {
					name += " " + lastName;
				}

				if ("".equals(name)) {
					// set user name if no first/last name
					name = resultModel.getString("username");
				}

				String email = resultModel.getString("email");

				String createdAt = resultModel.getString("created_at");

				String id = resultModel.getString("id");
				
				// Only name and created_at go in as custom attributes; email and id pass through
				// the Registration builder.
				HashMap<String, Object> userAttributes = new HashMap<String, Object>();
				userAttributes.put("name", name);
				userAttributes.put("created_at", createdAt);
				
				System.out.println("xxx register with intercom");
				
				Registration registration = new Registration().withEmail(email).withUserId(id).withUserAttributes(userAttributes);
				
				Intercom.client().registerIdentifiedUser(registration);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Throwable cause = spiceException.getCause();
				System.out.println("xxx fail to get user: " + spiceException.getMessage());
				if (cause != null) {
					System.out.println("cause.getMessage() = " + cause.getMessage());
				}
			}

		});

	}

	/**
	 * Draws a circle of radius width/2 centred on the canvas, then draws the bitmap with SRC_IN,
	 * so only pixels inside the circle survive and the rest stay transparent. For a non-square
	 * bitmap, the circle follows the width. The input bitmap is recycled, so the caller must not
	 * draw or reuse it afterwards.
	 */
	public static Bitmap transformToCicrle(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();
		return output;
	}

	/**
	 * Converts a dp value to pixels for the display density; at density 2.0, a value of 10 gives
	 * 20.0.
	 */
	public static float getValueInDp(Resources res, int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
	}

	/**
	 * Rebuilds a bar chart inside graphContainer with one inflated bar per model. Each bar's
	 * height is its value divided by max_week, times the container height. Example: a 200 px
	 * container, max_week 50 and value 25 give a 100 px bar. The work is posted to the container
	 * so it runs after layout, when getHeight returns the measured size; run earlier, the height
	 * could be 0 and every bar would be flat.
	 */
	public static void createGraphs(final ViewGroup graphContainer, final float max_week, final List<Model> weeks, final LayoutInflater inflater, final int barBackground) {

		Runnable r = new Runnable() {

			@Override
			public void run() {

				// Clearing first means repeated calls replace the chart instead of appending to
				// it.
				graphContainer.removeAllViews();

				float max = max_week;

				for (Model series : weeks) {

					View barContainer = inflater.inflate(R.layout.statistics_workout_item_bar, graphContainer, false);

					int maxHeight = graphContainer.getHeight();

					float value = series.getFloat("value", 0);

					View bar = barContainer.findViewById(R.id.bar);

					float num = value/max;
					float height = (maxHeight) * num;

					bar.setBackgroundResource(barBackground);

					ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();

					// Changes the params in place; addView then lays the bar out with the new
					// height.
					layoutParams.height = (int) height;
					graphContainer.addView(barContainer);

				}

			}
		};

		graphContainer.post(r);
	}

	/**
	 * Looks up a drawable named workout_bg_ plus bgImage in this package. getIdentifier returns 0
	 * when none exists, and then a fixed background is picked by workout type, with one default
	 * shared by all other types.
	 */
	public static int getWorkoutBgImageId(Activity activity, String bgImage, String type) {
		// The URL 'workout_bg_2' will be translated in to R.drawable.workout_bg_2
		String mDrawableName = "workout_bg_" + bgImage;
		int resId = activity.getResources().getIdentifier(mDrawableName, "drawable", activity.getPackageName());

		if (resId == 0) {

			
			switch (type) {
			case "cardio":
				resId = R.drawable.workout_bg_2;
				break;
			case "strength":
				resId = R.drawable.workout_bg_55;
				break;
			case "cardiogym":
				resId = R.drawable.workout_bg_29;
				break;
			default:
				resId = R.drawable.workout_bg_43;
			}
		}

		return resId;
	}

	/**
	 * Picks the circle drawable by workout type; any type not listed here, cardio included, gets
	 * blue.
	 */
	public static void setWorkoutCircleColor(View coloredCircle, String type) {
		
		switch (type) {
		case "strength":
			coloredCircle.setBackgroundResource(R.drawable.circle_red);
			break;
		case "sport":
			coloredCircle.setBackgroundResource(R.drawable.circle_orange);
			break;
		case "class":
			coloredCircle.setBackgroundResource(R.drawable.circle_purple);
			break;
		case "cardiogym":
			coloredCircle.setBackgroundResource(R.drawable.circle_green);
			break;
		default:
			coloredCircle.setBackgroundResource(R.drawable.circle_blue);
			break;
		}

		
		
	}

	/**
	 * Expands a workout order into a flat step list. Exercise and rest entries are copied, each
	 * lap adds its lap_order list once per iteration, and entries of any other type are dropped.
	 * Example: a lap with 3 iterations and 2 steps yields 6 entries, the same two models repeated.
	 * Entries inside lap_order are added as they are, so laps nested there stay unexpanded.
	 */
	public static List<Model> flattenWorkoutOrders(List<Model> workoutOrder) {
		List<Model> orders = new ArrayList<Model>();

		for (Model order : workoutOrder) {

			String type = order.getString("type");

			switch (type) {
			case "exercise":
			case "rest":
				orders.add(order);
				break;
			case "lap":
				Model lapData = order.getModel("data");
				int iterations = lapData.getInt("iterations");
				for (int i = 0; i < iterations; i++) {
					orders.addAll(lapData.getModelList("lap_order"));
				}
				break;
			}

		}

		return orders;
	}

	/**
	 * Returns the first model whose id string equals exercise_id, or null when none matches. Every
	 * model in the list must have an id, because equals is called on it.
	 */
	public static Model getExercise(String exercise_id, List<Model> modelList) {

		Model workoutExercise = null;

		for (Model exercise : modelList) {
			String id = exercise.getString("id");
			if (id.equals(exercise_id)) {
				workoutExercise = exercise;
				break;
			}
		}

		return workoutExercise;
	}

	/**
	 * Calls close.onBannerClose() at once and returns; activity is not read.
	 */
	public static void showSaveBanner(final Activity activity, BannerClose close) {

		close.onBannerClose();
	}

	public interface BannerClose {
		public void onBannerClose();
	}

	/**
	 * Sets up the banner WebView inside bannerView. It turns JavaScript on, adds a bridge named
	 * myInterface that returns placement as a string, loads the local ad.html asset, and converts
	 * the height from dp to pixels. Any exception is printed and the view is returned anyway,
	 * possibly only partly set up.
	 */
	public static View activateBanner(final Context context, View bannerView, int height, final int placement) {

		WebView adView = (WebView) bannerView.findViewById(R.id.banner);
		try {

			WebSettings webSetting = adView.getSettings();
			webSetting.setJavaScriptEnabled(true);

			// setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version
			// check. Scripts of the file page get no access to other origins or local files.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webSetting.setAllowUniversalAccessFromFileURLs(false);
			}

			// Injected objects become visible to scripts on the next page load, so the bridge is
			// added before loadUrl.
			adView.addJavascriptInterface(new JavaScriptInterface(placement), "myInterface");
			adView.loadUrl("file:///android_asset/ad.html");

			ViewGroup.LayoutParams params = adView.getLayoutParams();

			int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics());
			params.height = heightInPixels;
			adView.setLayoutParams(params);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bannerView;
	}

	/**
	 * Inflates a fresh banner layout on every call, leaving convertView aside, and activates it at
	 * 320 dp height with a fixed placement number.
	 */
	public static View bannerView(Context context, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.banner_view, parent, false);

		int bannerHeight = 320;
		Utilities.activateBanner(context, v, bannerHeight, 19361);

		return v;
	}
	
	public static final class JavaScriptInterface {

		private String id;

		JavaScriptInterface(int id) {
			// Stored as a string, so getSomeString hands it to JavaScript unchanged.
			this.id = "" + id;
		}

		@JavascriptInterface
		public String getSomeString() {
			return id;
		}
	}


	/**
	 * Draws bars the same way as createGraphs, after reading max_week (default 0) and the weeks
	 * list from the workouts model.
	 */
	public static void handleWeekGraph(final LayoutInflater inflater, final ViewGroup graphContainer, Model workouts, final int barBackground) {

		final float max_week = workouts.getFloat("max_week", 0);

		final List<Model> weeks = workouts.getModelList("weeks");
		Runnable createBars = new Runnable() {

			@Override
			public void run() {

				graphContainer.removeAllViews();

				float max = max_week;

				for (Model series : weeks) {
					View barContainer = inflater.inflate(R.layout.statistics_workout_item_bar, graphContainer, false);

					int maxHeight = graphContainer.getHeight();

					float value = series.getFloat("value", 0);

					View bar = barContainer.findViewById(R.id.bar);
					bar.setBackgroundResource(barBackground);

					ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();

					float num = value/max;
					float height = (maxHeight) * num;
					layoutParams.height = (int) height;
					graphContainer.addView(barContainer);

				}

			}
		};

		graphContainer.post(createBars);
	}

	/**
	 * Both states use the Like label; only the background switches between gray when not liked and
	 * orange when liked.
	 */
	public static void setPeppButton(Context context, boolean isPepped, TextView button) {

		if (!isPepped) {
			button.setText(context.getResources().getString(R.string.Like));
			button.setBackgroundResource(R.drawable.gray_circle);
		} else {
			button.setText(context.getResources().getString(R.string.Like));
			button.setBackgroundResource(R.drawable.orange_circle);
		}	
	}

	/**
	 * With likes, shows the first liker's username in notationPepp and the number of other likers
	 * in peppText. The string resource is chosen by total count: 1, 2, or any other. Example: 3
	 * likes uses the other resource formatted with 2. With no likes, peppText is hidden but keeps
	 * its space (INVISIBLE), and notationPepp shows the no-likes string.
	 */
	public static void setPeppText(Context context, List<Model> peppList, TextView peppText, TextView notationPepp) {		
		
		int size = peppList.size();
		if (size > 0) {
			peppText.setVisibility(View.VISIBLE);

			Model firstUser = peppList.get(0);
			
			Model userModel = firstUser.getModel("user");
			String pepUsername = userModel.getString("username");

			int id = 0;
			switch (size) {
			case 1:
				id = R.string.and_x_others_likes_this_1;
				break;
			case 2:
				id = R.string.and_x_others_likes_this_2;
				break;
			default:
				id = R.string.and_x_others_likes_this_other;
				break;
			}

			String s = context.getString(id, size-1);

			peppText.setText(s);
			notationPepp.setText(pepUsername + " ");

		} else {
			peppText.setVisibility(View.INVISIBLE);
			notationPepp.setText(R.string.No_likes);
		}

	}

	/**
	 * Makes a plain ViewGroup mirror an adapter. Every data change removes all children and builds
	 * one view per position without recycling, because null is passed as convertView. The observer
	 * is called once right after registration, so the group is filled immediately.
	 */
	public static void bindViewGroupToAdapter(final ListAdapter ladapter, final ViewGroup parent){
		final DataSetObserver dso = new DataSetObserver() {
			@Override
			public void onChanged() {

				parent.removeAllViews();
				for(int position = 0; position < ladapter.getCount(); position++){
					View v = ladapter.getView(position, null, parent);
					assert v != null;
					parent.addView(v);
				}
			}
		};
		ladapter.registerDataSetObserver(dso);
		dso.onChanged();
	}

	/**
	 * Colors the number view only when the workout has stepping on: a green circle when this order
	 * entry is stepped, gray otherwise. Returns the stepped flag, which is false whenever stepping
	 * is off.
	 */
	public static boolean setCorrectStepColor(Model workoutOrder, Model workout, TextView tableNrText) {

		boolean stepping = workout.getBoolean("stepping", false);
		boolean stepped = false;
		
		if (stepping) {
			stepped = workoutOrder.getBoolean("stepped", false);
			int bgResource = R.drawable.gray_circle;
			if (stepped) {
				bgResource = R.drawable.step_green_circle;
			}
			tableNrText.setBackgroundResource(bgResource);
		}

		return stepped;
	}

	/**
	 * Posts or updates the single app notification. A counter in the "api" preferences goes up by
	 * one per call. The first notification shows the sender in a simple layout; later ones switch
	 * to an inbox layout that lists every stored message under a title with the count. The large
	 * icon comes from url or is a 64 dp logo. Picasso's get() loads synchronously, so this method
	 * must run off the main thread.
	 */
	public void sendNotification(Context context, String firstname, String name, String url, boolean mediaPlaying, String actionId) {

		SharedPreferences prefs = context.getSharedPreferences("api", 0);
		int pushNotifications = prefs.getInt(PUSH_NOTIFICATIONS, 0);

		// The counter reads 0 when absent, so the first notification gets 1.
		pushNotifications++;

		prefs.edit().putInt(PUSH_NOTIFICATIONS, pushNotifications).apply();

		// DEFAULT_ALL adds sound and vibration to the lights; otherwise only lights are used.
		int defaults;
		if (mediaPlaying) {
			defaults = Notification.DEFAULT_ALL;
		} else {
			defaults = Notification.DEFAULT_LIGHTS;
		}

		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_logo)
		.setDefaults(defaults);

		// Simple layout: with a first name, that name is the title and name is the body; without
		// one, name is the title and the app string is the body. The stored message list restarts
		// with just this name.
		if (pushNotifications == 1) {


			if (firstname != null) {
				mBuilder.setContentTitle(firstname);
				mBuilder.setContentText(name);
			} else {
				mBuilder.setContentTitle(name);
				mBuilder.setContentText(context.getString(R.string.Brirelor_fitness_journal));
			}
			prefs.edit().putString(NOTIFICATION_MESSAGE, name).apply();

		} else {

			NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();

			// Appends to the stored messages, so after three notifications the value is
			// "first\nsecond\nthird" and the inbox shows three lines.
			String messages = prefs.getString(NOTIFICATION_MESSAGE, "");
			messages += "\n" + name;

			prefs.edit().putString(NOTIFICATION_MESSAGE, messages).apply();

			inBoxStyle.setSummaryText(context.getString(R.string.Brirelor_fitness_journal));

			String[] lines = messages.split("\n");
			for (String mess : lines) {
				inBoxStyle.addLine(mess);
			}


			mBuilder.setContentTitle(String.format(context.getString(R.string._New_notifications), pushNotifications));
			mBuilder.setContentText(name);
			mBuilder.setStyle(inBoxStyle);
		}

		Resources res = context.getResources();
		
		DisplayMetrics metrics = res.getDisplayMetrics();
		// 64 dp in pixels: at density 3.0 this is 192.
		int displaySizeInPixels = (int)(metrics.density * 64.0f);
		
		// Only the first notification uses the sender's image; grouped ones use the logo.
		if (pushNotifications == 1) {
			String link = url;

			if (url != null && url.startsWith("http://graph.facebook.com")) {
				link = link.replace("http://", "https://");
			}

			try {
				Bitmap bitmap;
				if (link != null) {
					bitmap = Picasso.with(context).load(link).get();
				} else {
					bitmap = Picasso.with(context).load(R.drawable.notification_logo_space).resize(displaySizeInPixels, displaySizeInPixels).get();
				}
				mBuilder.setLargeIcon(bitmap);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Bitmap bitmap = Picasso.with(context).load(R.drawable.notification_logo_space).resize(displaySizeInPixels, displaySizeInPixels).get();
				mBuilder.setLargeIcon(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent resultIntent = new Intent(context, LoginActivity.class);
		resultIntent.putExtra(FROM_NOTIFICATION, true);
		resultIntent.putExtra(PATH, actionId);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the path of the latest notification.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Broadcast with NOTIFICATION_DELETED_ACTION, sent when the user swipes the notification
		// away.
		Intent deleteAction = new Intent(NOTIFICATION_DELETED_ACTION);
		PendingIntent pi = PendingIntent.getBroadcast(context,0, deleteAction, 0);

		mBuilder.setAutoCancel(true);
		mBuilder.setDeleteIntent(pi);
		mBuilder.setContentIntent(resultPendingIntent);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Same as the four-argument form with no listener.
	 */
	public static void loadPreferences(BrireLorManager brireLorManager, String username, Activity activity) {
		loadPreferences(brireLorManager, username, activity, null);
	}
	
	/**
	 * Refreshes the user, sending the GCM key and username, then copies each server preference
	 * into the default SharedPreferences. The four SettingsActivity switch keys are stored as
	 * booleans (false when absent) and all other keys as strings; first name, last name and email
	 * are added too. commit finishes before the optional listener is called, so the listener sees
	 * the new values. On failure, only the listener is told.
	 */
	public static void loadPreferences(BrireLorManager brireLorManager, String username, final Activity activity, final ToastingModelListener toastingModelListener) {

		GetUserRequest request = new GetUserRequest(GcmUtility.getGcmKey(activity), username);

		brireLorManager.refresh(request, new ModelListener() {

			@Override
			public void onRequestSuccess(Model result) {
				Model resultModel = result.getModel("user");

				Model preferences = resultModel.getModel("preferences");
				SharedPreferences defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(activity);

				SharedPreferences.Editor edit = defaultSharedPreferences.edit();
				Set<String> keySet = preferences.keySet();

				for (String key : keySet) {
					
					if (key.equals(SettingsActivity.SHOW_PROFILE) || 
							key.equals(SettingsActivity.NEWSLETTERS) || 
							key.equals(SettingsActivity.NOTIFICATION_EMAILS) || 
							key.equals(SettingsActivity.ANDROID_NOTIFICATIONS)) {
						boolean defaultBoolean = preferences.getBoolean(key, false);
						edit.putBoolean(key, defaultBoolean);
						
					} else {
						String defaultString = preferences.getString(key);
						edit.putString(key, defaultString);
					}
				}
				edit.putString("firstname", resultModel.getString("firstname"));
				edit.putString("lastname", resultModel.getString("lastname"));
				edit.putString("email", resultModel.getString("email"));
				edit.commit();
				
				if (toastingModelListener != null) {
					toastingModelListener.onRequestSuccess(result);
				}
			}
			
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				
				if (toastingModelListener != null) {
					toastingModelListener.onRequestFailure(spiceException);
				}
				
			}
		});
	}

	/**
	 * Divides by 1.609344 km per mile: 10 km gives about 6.214 miles.
	 */
	private static float convertKmToMiles(float km) {
		// km = 1.609344·miles
		return km/1.609344f;
	}

	/**
	 * Inverse of convertKmToMiles: 10 miles gives 16.09344 km.
	 */
	private static float convertMilesToKm(float miles) {
		return 1.609344f * miles;
	}

	/**
	 * Example: 170 cm gives about 66.93 inches.
	 */
	private static float convertCmToInch(float cm) {
		//1 in = 2.54 cm
		return cm/2.54f;
	}

	private static float convertInchToCm(float inch) {
		return 2.54f * inch;
	}

	/**
	 * Returns the localized labels of the user's chosen units under the three SettingsActivity
	 * unit keys. Stored values are matched against the codes km, miles, cm, inch, kg, lbs and
	 * stones, and an entry that matches none stays null. When nothing is stored, the localized km,
	 * kg and cm strings serve as defaults, and they match only where they equal those codes.
	 */
	public static Model getUnits(Context context) {

		SharedPreferences defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);

		String distanceUnit = defaultSharedPreferences.getString(SettingsActivity.UNIT_DISTANCE, context.getString(R.string.km));
		String weightUnit = defaultSharedPreferences.getString(SettingsActivity.UNIT_WEIGHT, context.getString(R.string.kg));
		String unitMeasures = defaultSharedPreferences.getString(SettingsActivity.UNIT_MEASURES, context.getString(R.string.cm));

		String distance = null;
		String weight = null;
		String measure = null;
		Model returnModel = new Model();

		// translate value to local
		if ("miles".equals(distanceUnit)) {
			distance = context.getString(R.string.miles);
		} else if ("km".equals(distanceUnit)) {
			distance = context.getString(R.string.km);
		}
		
		if ("inch".equals(unitMeasures)) {
			measure = context.getString(R.string.inches);
		} else if ("cm".equals(unitMeasures)) {
			measure = context.getString(R.string.cm);
		}

		if ("kg".equals(weightUnit)) {
			weight = context.getString(R.string.kg);
		} else if ("lbs".equals(weightUnit)) {
			weight = context.getString(R.string.pounds);
		} else if ("stones".equals(weightUnit)) {
			weight = context.getString(R.string.stones);
		}

		returnModel.put(SettingsActivity.UNIT_MEASURES, measure);
		returnModel.put(SettingsActivity.UNIT_DISTANCE, distance);
		returnModel.put(SettingsActivity.UNIT_WEIGHT, weight);

		return returnModel;
	}
	
	// transform input to user locale for showing to user
	public static Model convertUnitForDisplay(Context context, float inputValue, String unit) {

		// Returns a model whose value and unit are converted from the API's metric value into the
		// user's chosen unit; the unit argument says which setting applies. A null context returns
		// the input unchanged, with unit as passed. Examples: 70 kg shows as about 154.3 pounds or
		// 11.02 stones, and 10 km as 6.214 miles. An unknown unit argument, or a stored code that
		// is not listed, gives an empty model.
		Model returnModel = new Model();

		if (context == null) {
			returnModel.put("value", inputValue);
			returnModel.put("unit", unit);
		} else {

			SharedPreferences defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);

			String distanceUnit = defaultSharedPreferences.getString(SettingsActivity.UNIT_DISTANCE, context.getString(R.string.km));
			String weightUnit = defaultSharedPreferences.getString(SettingsActivity.UNIT_WEIGHT, context.getString(R.string.kg));
			String unitMeasures = defaultSharedPreferences.getString(SettingsActivity.UNIT_MEASURES, context.getString(R.string.cm));

			// translate value to local
			if (SettingsActivity.UNIT_DISTANCE.equals(unit)) {
				if ("miles".equals(distanceUnit)) {
					returnModel.put("value", convertKmToMiles(inputValue));
					returnModel.put("unit", context.getString(R.string.miles));
				} else if ("km".equals(distanceUnit)) {
					returnModel.put("unit", context.getString(R.string.km));
					returnModel.put("value", inputValue);
				}

			} else if (SettingsActivity.UNIT_MEASURES.equals(unit)) {
				if ("inch".equals(unitMeasures)) {
					returnModel.put("unit", context.getString(R.string.inches));
					returnModel.put("value", convertCmToInch(inputValue));
				} else if ("cm".equals(unitMeasures)) {
					returnModel.put("unit", context.getString(R.string.cm));
					returnModel.put("value", inputValue);
				}
			} else if (SettingsActivity.UNIT_WEIGHT.equals(unit)) {
				if ("kg".equals(weightUnit)) {
					returnModel.put("unit", context.getString(R.string.kg));
					returnModel.put("value", inputValue);
				} else if ("lbs".equals(weightUnit)) {
					returnModel.put("unit", context.getString(R.string.pounds));
					returnModel.put("value", convertKgToLbs(inputValue));
				} else if ("stones".equals(weightUnit)) {
					returnModel.put("unit", context.getString(R.string.stones));
					returnModel.put("value", convertKgToSt(inputValue));
				}
			}
		}

		return returnModel;
	}

	/**
	 * One stone is 6.350293 kg: 70 kg gives about 11.02 st.
	 */
	private static float convertKgToSt(float kg) {
		return kg/6.350293f;
	}

	private static float convertStToKg(float st) {
		return 6.350293f * st;
	}

	/**
	 * One pound is 0.45359236 kg: 70 kg gives about 154.32 lb.
	 */
	private static float convertKgToLbs(float kg) {
		return kg/0.45359236f;
	}

	// convert local value on our api kg value
	private static float convertLbsToKg(float lbs) {
		return 0.45359236f * lbs;
	}

	/**
	 * Reverse of convertUnitForDisplay: converts value from the user's unit to metric for the API,
	 * for example 10 miles to 16.09344 km, or 150 lb to about 68.04 kg. The unit entry still holds
	 * the user's localized unit label, not the metric one. Context must not be null here.
	 */
	public static Model convertUnitForAPI(Context context, float inputValue, String unit) {

		Model returnModel = new Model();

		SharedPreferences defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);

		String distanceUnit = defaultSharedPreferences.getString(SettingsActivity.UNIT_DISTANCE, context.getString(R.string.km));
		String weightUnit = defaultSharedPreferences.getString(SettingsActivity.UNIT_WEIGHT, context.getString(R.string.kg));
		String unitMeasures = defaultSharedPreferences.getString(SettingsActivity.UNIT_MEASURES, context.getString(R.string.cm));

		// translate local value to the api's metric value
		if (SettingsActivity.UNIT_DISTANCE.equals(unit)) {
			if ("miles".equals(distanceUnit)) {
				returnModel.put("value", convertMilesToKm(inputValue));
				returnModel.put("unit", context.getString(R.string.miles));
			} else if ("km".equals(distanceUnit)) {
				returnModel.put("unit", context.getString(R.string.km));
				returnModel.put("value", inputValue);
			}

		} else if (SettingsActivity.UNIT_MEASURES.equals(unit)) {
			if ("inch".equals(unitMeasures)) {
				returnModel.put("unit", context.getString(R.string.inches));
				returnModel.put("value", convertInchToCm(inputValue));
			} else if ("cm".equals(unitMeasures)) {
				returnModel.put("unit", context.getString(R.string.cm));
				returnModel.put("value", inputValue);
			}

		} else if (SettingsActivity.UNIT_WEIGHT.equals(unit)) {
			if ("kg".equals(weightUnit)) {
				returnModel.put("unit", context.getString(R.string.kg));
				returnModel.put("value", inputValue);
			} else if ("lbs".equals(weightUnit)) {
				returnModel.put("unit", context.getString(R.string.pounds));
				returnModel.put("value", convertLbsToKg(inputValue));
			} else if ("stones".equals(weightUnit)) {
				returnModel.put("unit", context.getString(R.string.stones));
				returnModel.put("value", convertStToKg(inputValue));
			}
		}

		return returnModel;
	}

	/**
	 * Runs the import request. In the foreground, a blocking progress dialog is shown and failures
	 * toast their message; in the background, both are skipped. On success, the dialog closes and
	 * each import location gets a name and total pair, the total being the summed counts of its
	 * weight, step, nutrition and workout entries.
	 */
	public static void triggerImports(final BrireLorActivity brireLorActivity, final boolean background, final TriggerImportsNotifier notifier) {

		final ProgressDialog dialog;

		if (!background) {
			dialog = ProgressDialog.show(brireLorActivity, "Importing",
					"Please wait...", true);
		} else {
			dialog = null;
		}

		TriggerImportRequest triggerImportRequest = new TriggerImportRequest();
		brireLorActivity.getBrireLorManager().execute(triggerImportRequest, new ModelListener() {

			@Override
			public void onRequestSuccess(Model result) {
				if (dialog != null) {
					dialog.dismiss();
				}

				List<Model> locationResult = new ArrayList<Model>();
				boolean atLeastOneWasTriggered = false;

				List<Model> importLocations = result.getModelList("import_locations");

				for (Model importLocation : importLocations) {

					List<Model> weight_notations = importLocation.getModelList("weight_notations");
					List<Model> step_notations = importLocation.getModelList("step_notations");
					List<Model> nutrition_notations = importLocation.getModelList("nutrition_notations");
					List<Model> workouts = importLocation.getModelList("workouts");

					Model locationData = new Model();
					locationData.put("location", importLocation.getString("name"));

					int totalSize = weight_notations.size() + step_notations.size() + nutrition_notations.size() + workouts.size();

					// Once any location has items, the flag stays true for the rest of the loop.
					if (atLeastOneWasTriggered || totalSize > 0) {
						atLeastOneWasTriggered = true;
					}

					locationData.put("locationData", totalSize);

					locationResult.add(locationData);

				}

				// The summary dialog always appears in the foreground, and in the background only
				// when something came in. notifier runs whenever at least one item came in, so it
				// must be non-null for such calls.
				if (!background || atLeastOneWasTriggered) {
					FragmentManager fragmentManager = brireLorActivity.getSupportFragmentManager();
					if (fragmentManager != null) {
						new ImportCompleteDialog().setResult(locationResult).show(fragmentManager, null);
					}
					if (atLeastOneWasTriggered) {
						notifier.onRefresh();
					}
				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (!background) {
					Toast.makeText(brireLorActivity, ":/ " + spiceException.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Scales only the alpha channel and keeps red, green and blue. Example: 0xFF336699 with factor
	 * 0.5 gives alpha round(127.5) = 128, so the result is 0x80336699.
	 */
	public static int adjustAlpha(int color, float factor) {
	    int alpha = Math.round(Color.alpha(color) * factor);
	    int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    return Color.argb(alpha, red, green, blue);
	}
}
