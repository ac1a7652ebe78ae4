/*
 * Shared base activity. Each instance builds its own BrireLorManager in onCreate, starts it in
 * onStart before the superclass call, asks it to stop in onStop after the superclass call, and
 * hands it out through getBrireLorManager. A preferences listener registered in onCreate redraws
 * the action bar icon when the unread-notification or message count changes. editNotation sends a
 * notation model to an edit screen chosen by its notation_type and type fields. Value notations
 * open a dialog whose callback reloads every ReloadableFragment held by the support fragment
 * manager.
 */
package com.ixraria.brirelor.ui.shared;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.diary.edit.ImageNotationEditActivity;
import com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity;
import com.ixraria.brirelor.ui.diary.edit.ValueNotationEditDialog;
import com.ixraria.brirelor.ui.diary.edit.workout.WorkoutEditActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import roboguice.activity.RoboActionBarActivity;

/**
 * Base activity that owns one BrireLorManager per activity instance. It also keeps the action bar
 * icon in step with the unread-notification count.
 */
public class BrireLorActivity extends RoboActionBarActivity implements BrireLorManagerProvider {


    /**
     * Built in onCreate, which Android always runs before onStart and onStop, the two methods that
     * dereference it.
     */
    private BrireLorManager brireLorManager;
    // Preferences hold their listeners weakly; the field keeps this one alive with the activity.
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the Application rather than the activity; the activity itself is passed in
        // later through start in onStart.
        brireLorManager = new BrireLorManager(getApplication());

        SharedPreferences preferences = BrireLorService.getPreferences();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                // Both keys trigger a redraw, but setActionbarIcon reads only unreadNotifications,
                // so a messageCount change just reapplies the same icon choice.
                if("unreadNotifications".equals(key) ||"messageCount".equals(key)){
                    setActionbarIcon();
                }
            }
        };

        // Registration and the first icon draw are skipped when preferences are unavailable;
        // setActionbarIcon does no null check of its own, so it must not run in that case.
        if(preferences!=null) {
            preferences.registerOnSharedPreferenceChangeListener(listener);
            setActionbarIcon();
        }

        // Crashlytics is set up once per process; activities created later find Fabric already
        // initialized and skip this.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

    }

    /**
     * Picks the icon from the stored unreadNotifications count: 3 gives ic_ab_icon_not_red, while
     * 0 or a missing key gives ic_ab_icon. Nothing changes while there is no action bar.
     */
    private void setActionbarIcon() {
        ActionBar actionBar = getSupportActionBar();
        int unreadNotifications = BrireLorService.getPreferences().getInt("unreadNotifications", 0);
        Resources res = getResources();
        if(res!=null && actionBar!=null) {
            if(unreadNotifications>0) {
                actionBar.setIcon(res.getDrawable(R.drawable.ic_ab_icon_not_red));
            } else {
                actionBar.setIcon(res.getDrawable(R.drawable.ic_ab_icon));
            }
        }

    }


    /**
     * The manager is started before super.onStart, which is where the support library starts
     * attached fragments, so they find it already running.
     */
    protected void onStart() {
        brireLorManager.start(this);

        super.onStart();
    }


    /**
     * Mirrors onStart in reverse: the superclass and its fragments stop first, and only then is
     * the manager asked to stop.
     */
    protected void onStop() {
        super.onStop();
        brireLorManager.shouldStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utilities.instance().trackViewActivity(this);

    }

    @Override
    public BrireLorManager getBrireLorManager() {
        return brireLorManager;
    }

    /**
     * Empty hook that subclasses may override; the base class does nothing with the pager.
     */
    protected void registerViewPager(ViewPager mViewPager) {
    }

    /**
     * Workouts go to an activity chosen by their type: cardiogym, strength, or the generic workout
     * editor for any other type. The listed value types open a dialog, measure and image open
     * their own activities, and any other notation_type does nothing. Only the strength editor
     * receives the stepping flag.
     */
    public void editNotation(Model notation, boolean stepping) {

        if (notation.is("notation_type", "workout")) {
            if (notation.is("type", "cardiogym")) {
                Intent intent = new Intent(this, CardioGymEditWorkoutActivity.class);
                intent.putExtra("id", notation.getString("id"));
                startActivity(intent);
            }
            else if(notation.is("type", "strength")){
                Intent intent = new Intent(this, StrengthEditActivity.class);
                intent.putExtra("id", notation.getString("id"));
                intent.putExtra("stepping", stepping);
                startActivity(intent);
            }

            else {
                Intent intent = new Intent(this, WorkoutEditActivity.class);
                intent.putExtra("id",
                        notation.getString("id"));
                startActivity(intent);
            }
        } else if (notation.is("notation_type",
                "weight",
                "steps",
                "feeling",
                "pulse",
                "injury")) {
            // Value notations are edited in a dialog over this activity rather than in a new one,
            // so the callback reloads the fragments on screen whatever the saved flag says.
            ValueNotationEditDialog editDialog = new ValueNotationEditDialog()
                    .setup(getBrireLorManager(), notation, new ValueNotationEditDialog.Callback() {
                        @Override
                        public void done(boolean saved) {
                            reload();
                        }
                    });
            editDialog.show(getSupportFragmentManager(), null);


        } else if (notation.is("notation_type", "measure")) {
            Intent intent = new Intent(this, MeasureEditActivity.class);
            intent.putExtra("id", notation.getString("id"));
            startActivity(intent);
        } else if (notation.is("notation_type", "image")) {
            Intent intent = new Intent(this, ImageNotationEditActivity.class);
            intent.putExtra("id", notation.getString("id"));
            startActivity(intent);
        }
    }

    /**
     * Asks each fragment in the support fragment manager that implements ReloadableFragment to
     * reload; other fragments are left alone.
     */
    private void reload() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = supportFragmentManager.getFragments();

        for (Fragment fragment : fragments) {
            if(fragment instanceof ReloadableFragment){
                ReloadableFragment reloadableFragment = (ReloadableFragment) fragment;
                reloadableFragment.reload();
            }
        }

    }

    /**
     * Lets code written for fragments call getActivity() the same way on this activity.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Works by changing the window's soft input mode to the hidden state, not by talking to the
     * input method manager.
     */
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * text is a string resource id, not literal text, and is shown for the short toast duration.
     */
    protected void toastShort(int text) {
        android.widget.Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public String getLogName() {
        // This is the name of the runtime subclass, not of BrireLorActivity.
        return this.getClass().getName();
    }
}
