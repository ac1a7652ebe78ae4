/*
 * Shows the account settings: the activity hosts a preference fragment that asks for the user's
 * preferences through the manager and only inflates the screen from XML in the reply callback.
 * Edits reach a shared-preference listener that refreshes the summaries and restarts a five-second
 * timer. When that timer fires, or when the fragment pauses, every tracked key is packed into one
 * update request. If the load fails, the screen is still built but each tracked preference is
 * disabled. The static key strings tie together the Pref list, the XML screen and the saved
 * payload.
 */
package com.ixraria.brirelor.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BrireLorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_framelayout_activity);

		setTitle(R.string.Settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The flag is passed on as a fragment argument so that the fragment can open the goal
		// sub-screen itself after a successful load.
		boolean openPersonalGoals = getIntent().getBooleanExtra("open_personal_goals", false);
		Bundle args = new Bundle();
		args.putBoolean("open_personal_goals", openPersonalGoals);

		// On recreation the fragment manager restores the existing fragment with its arguments,
		// and adding another would stack a second settings list.
		if (savedInstanceState == null) {
			SettingsFragment fragment = new SettingsFragment();
			fragment.setArguments(args);

			getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The change listener is first registered inside the load callbacks, after inflation. After
	 * that, pause unregisters it and resume registers it again.
	 */
	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The arguments must be set before creation. SettingsActivity sets them every time.
			openPersonalGoals = getArguments().getBoolean("open_personal_goals");

			// The handler is bound to the thread running onCreate, the main thread, so the delayed
			// save runs there alongside the change callbacks. The same runnable instance is later
			// used to cancel it.
			timerHandler = new Handler();
			runnable = new Runnable() {
				public void run() {
					save();
				}
			};

			// Load the preferences from an XML resource
			retrieveSettings();
		}

		/**
		 * Builds the list of tracked keys, which drives the summaries, the disabling on failure
		 * and the save payload, in list order. It then starts the load. Until the load answers,
		 * getPreferenceScreen() stays null.
		 */
		private void retrieveSettings() {
			prefArrayList = new ArrayList<Pref>();
			prefArrayList.add(new Pref(FIRSTNAME));
			prefArrayList.add(new Pref(LASTNAME));
			prefArrayList.add(new Pref(EMAIL));

			prefArrayList.add(new Pref(GOAL_WORKOUTS));
			prefArrayList.add(new Pref(GOAL_DISTANCE));
			prefArrayList.add(new Pref(GOAL_STEPS));
			prefArrayList.add(new Pref(GOAL_TIME));
			prefArrayList.add(new Pref(GOAL_WEIGHT));

			// Boolean entries get no summary and are saved with getBoolean.
			prefArrayList.add(new Pref(NEWSLETTERS, true));
			prefArrayList.add(new Pref(NOTIFICATION_EMAILS, true));
			prefArrayList.add(new Pref(ANDROID_NOTIFICATIONS, true));
			// Dropdown entries pair an array of shown labels with an array of stored values,
			// matched by index.
			prefArrayList.add(new Pref(LANGUAGE, R.array.pref_language_entries, R.array.pref_language_values));
			prefArrayList.add(new Pref(REPORTS, R.array.prefs_report_entries, R.array.prefs_report_entries_values));
			prefArrayList.add(new Pref(SHOW_NAME, R.array.pref_showhide_entries, R.array.pref_showhide_values));
			prefArrayList.add(new Pref(SHOW_AGE, R.array.pref_showhide_entries, R.array.pref_showhide_values));
			prefArrayList.add(new Pref(SHOW_SEX, R.array.pref_showhide_entries, R.array.pref_showhide_values));
			prefArrayList.add(new Pref(SHOW_MAPS, R.array.pref_showhide_entries, R.array.pref_showhide_values));
			prefArrayList.add(new Pref(SHOW_TRAINING, R.array.pref_showhide_entries, R.array.pref_showhide_values));
			prefArrayList.add(new Pref(UNIT_DISTANCE, R.array.pref_unit_distance_entries, R.array.pref_unit_distance_values));
			prefArrayList.add(new Pref(UNIT_WEIGHT, R.array.pref_unit_weight_entries, R.array.pref_unit_weight_values));
			prefArrayList.add(new Pref(UNIT_MEASURES, R.array.pref_unit_measure_entries, R.array.pref_unit_measure_values));

			SettingsActivity activity = (SettingsActivity) getActivity();
			SharedPreferences sharedPreferences = BrireLorService.getPreferences(getActivity());
			String userid = sharedPreferences.getString("user_id", null);
			Utilities.loadPreferences(activity.getBrireLorManager(), userid, getActivity(),
					new ToastingModelListener(getActivity()) {
						@Override
						public void onRequestFailure(SpiceException e) {
							super.onRequestFailure(e);
							addPreferencesFromResource(R.xml.preferences);
							SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
							sharedPreferences.registerOnSharedPreferenceChangeListener(SettingsFragment.this);
							updateAllPreferences(sharedPreferences);
							for (Pref p : prefArrayList) {
								findPreference(p.key).setEnabled(false);
							}
						};

						@Override
						protected void onSuccess(Model result) {
							// Inflating and then registering the listener here means that
							// summaries and saves only start once the load has answered.
							addPreferencesFromResource(R.xml.preferences);
							SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
							sharedPreferences.registerOnSharedPreferenceChangeListener(SettingsFragment.this);
							updateAllPreferences(sharedPreferences);

							// remove_ads is not in prefArrayList, so it is never saved. Its title
							// changes to the gold member text only when SHOW_BANNERS is stored as
							// false, because a missing value counts as true.
							Preference goldMemberPref = (Preference) findPreference("remove_ads");
							boolean showAds = BrireLorService.getPreferences().getBoolean("SHOW_BANNERS",
									true);
							boolean showRemoveAds = !showAds;
							if (showRemoveAds) {
								goldMemberPref.setTitle(R.string.Goldmember);
							}
							goldMemberPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									Intent myIntent = new Intent(getActivity(), GoldmemberWebViewActivity.class);
									SharedPreferences sharedPreferences = BrireLorService
											.getPreferences(getActivity());
									// Culture falls back to "en". If no token is stored, string
									// concatenation puts the text null into the query.
									String culture = sharedPreferences.getString("culture", "en");
									String token = sharedPreferences.getString("token", null);
									String url = "https://www.training-site.example/resources.php/" + culture
											+ "/goldmember/info" + "?user=" + token;
									myIntent.putExtra("url", url);
									startActivity(myIntent);
									return true;
								}

							});

							// The goal screen can only be opened once the screen exists, so this
							// waits for the successful load.
							if (openPersonalGoals) {
								openPreference("goal_screen");
							}
						}
					}.progress(R.string.Refreshing_dot_dot));
		}

		/**
		 * Simulates a tap on the root list. It scans the root adapter for the item equal to the
		 * preference with the given key and hands that position to onItemClick. For example, if
		 * that item is the fourth row, i reaches 3, the click happens and the loop stops. If
		 * nothing matches, nothing happens.
		 */
		private void openPreference(String preferenceKey) {
			PreferenceScreen parent = getPreferenceScreen();
			ListAdapter listAdapterParent = parent.getRootAdapter();
			int count = listAdapterParent.getCount();
			boolean found = false;
			for (int i = 0; i < count && !found; i++) {
				Object item = listAdapterParent.getItem(i);
				if (item.equals(findPreference(preferenceKey))) {
					found = true;
					parent.onItemClick(null, null, i, 0);
				}
			}
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			super.onPreferenceTreeClick(preferenceScreen, preference);
			if (preference instanceof PreferenceScreen) {
				initializeActionBar((PreferenceScreen) preference);
			}
			return false;
		}

		/** Sets up the action bar for an {@link PreferenceScreen} */
		public static void initializeActionBar(PreferenceScreen preferenceScreen) {
			// If the screen has no dialog, nothing is set up.
			final Dialog dialog = preferenceScreen.getDialog();

			if (dialog != null) {
				// Initialize the action bar
				ActionBar actionBar = dialog.getActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}

				// Setup the click listener for the action bar home icon that
				// will
				// dismiss the dialog.
				View homeImageView = dialog.findViewById(android.R.id.home);
				if (homeImageView != null) {
					View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					};

					// Looks at most two parents above the home icon to choose the widest view that
					// can take the dismiss listener.
					ViewParent homeIconParent = homeImageView.getParent();
					if (homeIconParent instanceof FrameLayout) {
						ViewGroup containerParent = (ViewGroup) homeIconParent.getParent();
						if (containerParent instanceof LinearLayout) {
							// This view also contains the title text, set the
							// whole view as
							// clickable
							containerParent.setOnClickListener(dismissDialogClickListener);
						} else {
							// Just set it on the home icon frame
							((FrameLayout) homeIconParent).setOnClickListener(dismissDialogClickListener);
						}
					} else {
						// The 'If all else fails' default case
						homeImageView.setOnClickListener(dismissDialogClickListener);
					}
				}
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registers again what onPause unregistered. Before the first load the screen is null,
			// and the load registers the listener itself.
			if (getPreferenceScreen() != null) {
				getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
		}

		@Override
		public void onPause() {
			// Saving on pause needs the screen to exist. save() checks for that, because a pause
			// can come before the load answers.
			super.onPause();
			PreferenceScreen pScreen = getPreferenceScreen();
			if (pScreen != null) {
				pScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			}

			// The pending delayed save is cancelled and replaced by an immediate one, so leaving
			// the screen sends the latest values once and not a second time five seconds later.
			timerHandler.removeCallbacks(runnable);
			save();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Every change refreshes all the summaries, not just the one for the changed key.
			updateAllPreferences(sharedPreferences);

			if ("language".equals(key)) {
				SharedPreferences.Editor edit = sharedPreferences.edit();
				// commit writes the flag synchronously into the same preferences that the listener
				// watches.
				edit.putBoolean("language_changed", true);
				edit.commit();
			}

			// Each change cancels the pending save and posts a new one 5000 ms later. Edits at 0
			// s, 2 s and 4 s therefore lead to a single save at about 9 s.
			timerHandler.removeCallbacks(runnable);
			timerHandler.postDelayed(runnable, 5000);
		}

		/**
		 * Builds one payload holding a key/value Model for each tracked Pref, in list order, plus
		 * the GCM key, and sends it as a single update request. Nothing is sent if the screen was
		 * never inflated.
		 */
		private void save() {
			BrireLorManager brireLorManager = ((BrireLorActivity) getActivity()).getBrireLorManager();
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			if (preferenceScreen != null) {
				SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();

				List<Model> preferences = new ArrayList<Model>();
				for (Pref p : prefArrayList) {
					Model tmp = new Model();
					tmp.put("key", p.key);
					// A boolean that is missing from storage is sent as false. A string entry with
					// an empty value is still added, carrying only its key.
					if (p.isBool) {
						tmp.put("value", sharedPreferences.getBoolean(p.key, false));
					} else {
						String preferenceValue = sharedPreferences.getString(p.key, "");

						// Empty values are not sent
						if (!"".equals(preferenceValue))
							tmp.put("value", preferenceValue);
					}

					preferences.add(tmp);
				}

				Model saveModel = new Model();
				saveModel.put("preferences", preferences);
				saveModel.put("gcm_key", GcmUtility.getGcmKey(getActivity()));
				brireLorManager.execute(new UpdatePreferencesRequest(saveModel), new ModelListener() {

					// Success needs no handling, because the values were read from local storage
					// to begin with.
					@Override
					public void onRequestSuccess(Model result) {
					}

					@Override
					public void onRequestFailure(SpiceException e) {
						// The failure can arrive after the fragment has been detached. In that
						// case there is no activity and the toast is skipped. A failure without a
						// cause, such as no network, shows its own message.
						Activity activity = getActivity();
						if (activity != null) {
							Toast.makeText(activity, e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}

		/**
		 * Text entries show their stored string, dropdown entries the label for their stored
		 * value, and boolean entries are skipped.
		 */
		private void updateAllPreferences(SharedPreferences sharedPreferences) {
			for (Pref p : prefArrayList) {
				if (p.isDropdown) {
					setSummaryDropdown(sharedPreferences, p.key, p.entryId, p.valueId);
				} else if (!p.isBool) {
					setSummaryText(sharedPreferences, p.key);
				}
			}
		}

		private void setSummaryText(SharedPreferences sharedPreferences, String key) {
			// Each tracked key has to exist on the inflated screen for findPreference to return a
			// preference here.
			Preference preference = findPreference(key);
			// Set summary to be the user-description for the selected value
			preference.setSummary(sharedPreferences.getString(key, ""));
		}

		/**
		 * Maps the stored value to its label by index. With values {"a","b"} and entries {"A
		 * label","B label"}, a stored "b" matches at i = 1 and the summary becomes "B label". An
		 * empty or unknown value leaves the summary unchanged.
		 */
		private void setSummaryDropdown(SharedPreferences sharedPreferences, String key, int entryId, int valueId) {
			String entryValue = sharedPreferences.getString(key, "");
			String[] entries = getResources().getStringArray(entryId);
			String[] values = getResources().getStringArray(valueId);

			for (int i = 0; i < values.length; i++) {
				String v = values[i];
				if (v.equals(entryValue)) {
					Preference preference = findPreference(key);
					// Set summary to be the user-description for the selected
					// value
					preference.setSummary(entries[i]);
				}
			}
		}

		/**
		 * Read only in the success callback, after inflation.
		 */
		private boolean openPersonalGoals;
		private Handler timerHandler;
		private Runnable runnable;
		/**
		 * Created in retrieveSettings before the load starts, so the callbacks, the summaries and
		 * save() all see the same list.
		 */
		private ArrayList<Pref> prefArrayList;

		/**
		 * Describes how one key is summarised and saved: as plain text, as a dropdown with label
		 * and value arrays, or as a boolean.
		 */
		private static class Pref {
			public Pref(String key) {
				this.key = key;
				this.isDropdown = false;
				this.entryId = 0;
				this.valueId = 0;
			}

			public Pref(String key, int entryId, int valueId) {
				this.key = key;
				this.isDropdown = true;
				this.entryId = entryId;
				this.valueId = valueId;
			}

			/**
			 * This form leaves isDropdown false and the array ids at zero. Passing false here
			 * gives a plain text entry.
			 */
			public Pref(String key, boolean isBool) {
				this.key = key;
				this.isBool = isBool;
			}

			public boolean isBool = false;
			public boolean isDropdown;
			public int entryId;
			public int valueId;
			public String key;
		}
	}

	/**
	 * Preference keys. Each entry in prefArrayList is looked up on the XML screen and sent as the
	 * "key" of its saved entry.
	 */
	public static String FIRSTNAME = "firstname";
	public static String LASTNAME = "lastname";
	public static String EMAIL = "email";

	public static String SHOW_PROFILE = "show_profile";
	public static String NEWSLETTERS = "newsletters";
	public static String NOTIFICATION_EMAILS = "notification_emails";
	public static String ANDROID_NOTIFICATIONS = "android_notifications";
	public static String LANGUAGE = "language";
	public static String REPORTS = "reports";

	public static String SHOW_NAME = "show_name";
	public static String SHOW_AGE = "show_age";
	public static String SHOW_SEX = "show_sex";
	public static String SHOW_MAPS = "show_maps";
	public static String SHOW_TRAINING = "show_training";

	public static String UNIT_DISTANCE = "unit_distance";
	public static String UNIT_WEIGHT = "unit_weight";
	public static String UNIT_MEASURES = "unit_measures";

	public static String GOAL_WORKOUTS = "goal_workouts";
	public static String GOAL_TIME = "goal_time";
	public static String GOAL_DISTANCE = "goal_distance";
	public static String GOAL_WEIGHT = "goal_weight";
	public static String GOAL_STEPS = "goal_steps";
}
