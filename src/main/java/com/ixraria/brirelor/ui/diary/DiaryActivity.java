/*
 * Hosts the diary as a single OneDayFragment in one frame container, plus a dialog for adding a
 * new notation on a given day. onCreate calls gotoDiary, which resets cached data when the app
 * version changes, sends the push registration id to the backend and attaches the day fragment.
 * changePosition, refresh and reload pass on to that fragment. Each entry in the add dialog either
 * starts an editing activity with a date extra or opens a ValueNotationEditDialog on a copy of a
 * prepared Model, and a completed edit reloads the fragment. onResume restarts the activity when
 * the manager's language differs from the one it first saw.
 */
package com.ixraria.brirelor.ui.diary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.SubscribeAndroidDeviceRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.diary.addworkout.AddWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity;
import com.ixraria.brirelor.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.brirelor.ui.diary.pager.OneDayFragment;
import com.ixraria.brirelor.ui.diary.pager.PositionChangeListener;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;

/**
 * Activity responsible for displaying the diary.
 *
 */
public class DiaryActivity extends BrireLorActivity implements PositionChangeListener
{
	/**
	 * Created by the first onAddNewAction and reused after that, so repeated taps while it is
	 * showing never stack a second dialog.
	 */
	private Dialog addNotationDialog = null;
    private OneDayFragment oneDayFragment;
	/**
	 * Key in the default shared preferences under which gotoDiary keeps the versionName it last
	 * cleared the cache for.
	 */
	private static final String PREFERENCE_CURRENT_VERSION = "PREFERENCE_CURRENT_VERSION";
	/**
	 * Language seen at the first onResume, and null until then; a later onResume that sees a
	 * different language restarts the activity.
	 */
	String lang = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_framelayout_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		gotoDiary();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    @Override
    public void changePosition(int position) {
        // Relies on gotoDiary having assigned oneDayFragment, which it does not do if it threw
        // first.
        oneDayFragment.changePosition(position);
    }

    /**
     * Runs once per onCreate. It clears cached data after a version change, registers for GCM and
     * adds the OneDayFragment, unless the fragment manager restored one. Any exception is only
     * printed, and every step after the throw is skipped, including adding the fragment.
     */
    public void gotoDiary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getPackageInfo can throw NameNotFoundException, which the catch at the end of the
            // method handles.
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            // Null on the first run, so equals returns false and the first launch also clears the
            // cache.
            String currentSavedVersion = prefs.getString(PREFERENCE_CURRENT_VERSION, null);

            //when the user has updated, clear the cache
            if (!versionName.equals(currentSavedVersion)) {
                System.out.println("__ CLEARED CACHE __");
                getBrireLorManager().removeAllDataFromCache();
                getBrireLorManager().clearOffline();
                // The user_id saved through BrireLorService may be absent, in which case null goes
                // to loadPreferences.
                String user_id = BrireLorService.getPreferences(getActivity()).getString("user_id", null);
                Utilities.loadPreferences(getBrireLorManager(), user_id, getActivity());
                // Saved only after the clearing and reloading above finished without a throw; if
                // they threw, the old version stays stored and the clearing runs again on the next
                // launch.
                prefs.edit().putString(PREFERENCE_CURRENT_VERSION, versionName).commit();
            }


            //send GCM registration id to backend
            final GcmUtility gcmUtility = new GcmUtility(this, new GcmUtility.GcmRegistrationIdListener() {
                @Override
                public void onPushRegistrationId(String registrationId) {
                    // Both outcomes of the subscription are ignored, so a failed subscription is
                    // not retried from this activity.
                    SubscribeAndroidDeviceRequest req = new SubscribeAndroidDeviceRequest(registrationId, true);
                    getBrireLorManager().execute(req, new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model result) {
                            //donothing
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            //donothing
                        }
                    });
                }
            });
            gcmUtility.registerForGcm();


            getBrireLorManager().resetLoad();
            // Set by start(Activity, int); 0 when the activity was started without it.
            int initialPosition = getIntent().getIntExtra("position", 0);
            // After a configuration change the fragment manager has already restored the fragment
            // into the container, so a new one is added only when none is found there, which keeps
            // two from stacking.
            oneDayFragment = (OneDayFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (oneDayFragment == null) {
                oneDayFragment = OneDayFragment.instance(initialPosition);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, oneDayFragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Fills the add menu for dateTime each time it opens; if the dialog is already showing the
	 * call does nothing, and the listeners keep the date from when it opened.
	 */
	public void onAddNewAction(final DateTime dateTime)
	{
		if(addNotationDialog == null)
		{
			addNotationDialog = new Dialog(this);
		}
	
		if(!addNotationDialog.isShowing())
		{
			// A fresh layout is inflated on every opening, which is why every listener below is
			// attached again each time.
			addNotationDialog.setContentView(R.layout.notation_add_dialog);
			addNotationDialog.setTitle(getString(R.string.add_new));
			addNotationDialog.show();
			
			// Formatted once with zero-padded month and day; the same string goes into each intent
			// and each template.
			final String dateStr = dateTime.toString("yyyy-MM-dd");
			
			addNotationDialog.findViewById(R.id.workout).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DiaryActivity.this, AddWorkoutActivity.class);
					intent.putExtra("date", dateStr);
					// Dismissed before the next screen starts, so the menu is closed when the user
					// returns.
					addNotationDialog.dismiss();
					DiaryActivity.this.startActivity(intent);
				}
			});

			// Template for one value-notation type. ValueNotationClickListener clones it on each click.
			Model weight = new Model();
			weight.put("notation_type", "weight");
			weight.put("date", dateStr);
			addNotationDialog.findViewById(R.id.weight).setOnClickListener(new ValueNotationClickListener(addNotationDialog, weight));

			Model step = new Model();
			step.put("notation_type", "steps");
			step.put("date", dateStr);
			addNotationDialog.findViewById(R.id.step).setOnClickListener(new ValueNotationClickListener(addNotationDialog, step));

			Model pulse = new Model();
			pulse.put("notation_type", "pulse");
			pulse.put("date", dateStr);
			addNotationDialog.findViewById(R.id.pulse).setOnClickListener(new ValueNotationClickListener(addNotationDialog, pulse));

			Model feeling = new Model();
			feeling.put("notation_type", "feeling");
			feeling.put("date", dateStr);
			addNotationDialog.findViewById(R.id.feeling).setOnClickListener(new ValueNotationClickListener(addNotationDialog, feeling));

			Model injury = new Model();
			injury.put("notation_type", "injury");
			injury.put("date", dateStr);
			addNotationDialog.findViewById(R.id.injury).setOnClickListener(new ValueNotationClickListener(addNotationDialog, injury));

			addNotationDialog.findViewById(R.id.measure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						addNotationDialog.dismiss();
						Intent intent = new Intent(DiaryActivity.this, MeasureEditActivity.class);
						intent.putExtra("date", dateStr);
						DiaryActivity.this.startActivity(intent);

				}
			});




			// The image entry works only when toastOffline returns false; otherwise the dialog
			// stays open and no activity starts.
			addNotationDialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!Utilities.toastOffline(DiaryActivity.this, R.string.To_add_photos_you_need_an_internet_connection)) {
						addNotationDialog.dismiss();
						Intent intent = new Intent(DiaryActivity.this, ImageNotationEditActivity.class);
						intent.putExtra("date", dateStr);
						DiaryActivity.this.startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
	 * Dismisses the add dialog and opens the value editor for one notation type on a copy of its
	 * template.
	 */
	private class ValueNotationClickListener implements View.OnClickListener
	{
		Model model;
		private final Dialog addNotationDialog;

		public ValueNotationClickListener(Dialog addNotationDialog,Model model)
		{
			this.addNotationDialog = addNotationDialog;
			this.model = model;
		}

		@Override
		public void onClick(View v)
		{
			
			addNotationDialog.dismiss();

            // Deep copy through serialization, so edits in the editor never change the template
            // and a later tap on the same dialog starts from the original values; Model must be
            // Serializable for this.
            Model clone = SerializationUtils.clone(model);

            ValueNotationEditDialog editDialog = new ValueNotationEditDialog().setup(getBrireLorManager(), clone, new ValueNotationEditDialog.Callback()
            {
                @Override
                public void done(boolean needRefresh)
                {
                    // needRefresh is ignored; every completed edit reloads the fragment in the
                    // container.
                    reload();
                }
            });

			editDialog.show(getSupportFragmentManager(), null);


		}
	}

    /**
     * Asks every OneDayFragment known to the fragment manager to refresh, not only the one in the
     * container, and does so only when toastOffline returns false.
     */
    public void refresh()
    {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(!Utilities.toastOffline(this, R.string.No_network_available))
        {
            for (Fragment fragment : fragments)
            {
                if (fragment instanceof OneDayFragment)
                {
                    OneDayFragment dayFragment = (OneDayFragment) fragment;
                    dayFragment.refresh();
                }
            }
        }
    }

    private void reload(){
        // Looked up again instead of taken from the field, so it finds the restored instance and
        // does nothing when the container holds no OneDayFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof OneDayFragment)
        {
            OneDayFragment dayFragment = (OneDayFragment) fragment;
            dayFragment.reload();
        }
    }



	/**
	 * weekDay becomes the position extra that gotoDiary reads; the overload without it starts at
	 * position 0.
	 */
	public static void start(Activity activity, int weekDay){
		Intent intent = new Intent(activity, DiaryActivity.class);
		intent.putExtra("position",weekDay);
		activity.startActivity(intent);
	}

	public static void start(Activity activity){
		Intent intent = new Intent(activity, DiaryActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(lang == null)
			lang = getBrireLorManager().getLanguage();
		else if(!lang.equals(getBrireLorManager().getLanguage()))
		{
			// Restarting with the same intent keeps its position extra for the new instance.
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}

		// Runs on every resume, including right after a restart was requested above.
		reload();

	}
}
