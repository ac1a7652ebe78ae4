/*
 * Hosts the edit screen for a workout diary entry. It loads account resources, has the subclass
 * load the workout through doLoadWorkout, and then builds a swipeable pager of edit fragments and
 * an activity picker. The workout and resources models are shared through BackgroundData under
 * fixed keys, and a ModelInputBinder ties views to the workout model. Calls run in a set order:
 * resources, then doLoadWorkout, then workoutLoaded, then displayUi, which sets the loaded flag
 * that saving state and restoring depend on. Saving reads fragment input back into the model,
 * sends a SaveWorkoutRequest and purges the shared entries on success.
 */
package com.ixraria.brirelor.ui.diary.edit.workout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.brirelor.ui.diary.edit.ActivitySpinnerArrayAdapter;
import com.ixraria.brirelor.ui.diary.edit.SaveHelperBrireLorActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.ExercisesFragment;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.StrengthEditActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ModelInputBinder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.ixraria.utils.SwipeStrip;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseWorkoutActivity extends SaveHelperBrireLorActivity {
    /**
     * Holds the resources response whose activities list feeds the picker; it is null until
     * GetResourcesRequest succeeds or a restore reads it from BackgroundData.
     */
    private Model resourcesModel;
    /**
     * Binds input views to the workout model; it is built in workoutLoaded or on restore, so it is
     * null before then.
     */
    ModelInputBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loadable_swipestrip_viewpager_container);

        ActionBar actionBar = getSupportActionBar();

        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A fresh start loads resources first and the workout after, since the activity picker
        // needs resourcesModel. A restore of a loaded screen skips both requests and reads the
        // models kept in BackgroundData by workoutLoaded; one saved while loading loads again.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("loaded")) {
            // On failure the inherited listener handling runs first, then the screen closes, since
            // the picker cannot be built without resources.
            getBrireLorManager().loadOnce(new GetResourcesRequest(),
                    new ToastingModelListener(getActivity()) {
                        @Override
                        protected void onSuccess(Model model) {
                            resourcesModel = model;
                            doLoadWorkout();
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            super.onRequestFailure(spiceException);

                            finish();
                        }
                    });
        } else {
            // workoutLoaded ran before the state was saved, so these entries exist.
            Model workoutModel = BackgroundData.get("background_data_workout");
            resourcesModel = BackgroundData.get("background_data_resources");

            binder = new ModelInputBinder(workoutModel, getActivity());

            displayUi();
        }
    }

    /**
     * Subclasses fetch the workout and must pass it to workoutLoaded; this is called only after
     * resourcesModel is set.
     */
    protected abstract void doLoadWorkout();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Once loaded, getCurrentModel is called for its side effect: it reads the fragment input
        // back into the workout model in BackgroundData, so a restore shows the latest edits.
        outState.putBoolean("loaded", loaded);
        if (loaded) {
            getCurrentModel();
        }
    }

    /**
     * Subclasses call this once the workout is available. The intent's stepping flag is copied
     * into the model so that displayUi can later read it from BackgroundData; only the resources
     * entry is passed to persist here.
     */
    protected void workoutLoaded(Model workoutModel) {
        workoutModel.put("stepping", getIntent().getBooleanExtra("stepping", false));

        // Store in memory
        BackgroundData.put("background_data_workout", workoutModel);
        BackgroundData.put("background_data_resources", resourcesModel);
        BackgroundData.persist("background_data_resources");

        // The binder must exist before displayUi, because bindActivityPicker binds the spinner
        // through it.
        binder = new ModelInputBinder(workoutModel, this);
        displayUi();
    }

    private void displayUi() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Strength screens get a three-page pager with an exercises tab, and every other type gets
        // two pages.
        boolean isStrengthTraining = this instanceof StrengthEditActivity;
        SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getActivity(), getSupportFragmentManager(), isStrengthTraining);
        viewPager.setAdapter(pagerAdapter);

        bindActivityPicker();

        SwipeStrip swipeStrip = (SwipeStrip) findViewById(R.id.swipeStrip);
        swipeStrip.bindToPager(viewPager);

        registerViewPager(viewPager);

        // Open the exercises tab when stepping through a strength training workout
        Model model = BackgroundData.get("background_data_workout");
        if (isStrengthTraining && model != null && model.getBoolean("stepping", false)) {
            // Page 1 is the exercises tab only in the strength layout, which the
            // isStrengthTraining check guarantees.
            viewPager.setCurrentItem(1);
        }

        // The screen is marked loaded only at the end, so if state is saved before this point,
        // onCreate loads everything again.
        setLoaded(true);
    }

    private void bindActivityPicker() {
        final Model model = BackgroundData.get("background_data_workout");
        // Both guards log and return without binding the picker, and the pager already set up by
        // displayUi stays in place.
        if (model == null) {
            Crashlytics.log("Model was null in bindActivityPicker!");
            System.out.println("xxx Model was null in bindActivityPicker!");
            return;
        }

        String type = model.getString("type");
        if (type == null) {
            Crashlytics.log("Type was null in bindActivityPicker!");
            System.out.println("xxx Type was null in bindActivityPicker!");
            return;
        }

        System.out.println("xxx type = " + type);

        final View containerActivity = findViewById(R.id.containerActivity);

        // The activity picker container may be absent from the layout
        if (containerActivity != null) {
            View containerActivity2 = findViewById(R.id.containerActivity2);
            containerActivity2.setVisibility(View.GONE);
            boolean isStrength = "strength".equals(type);
            // Strength workouts show a fixed label instead of a spinner, and only when the model
            // has an activity name; otherwise both containers stay hidden.
            if (isStrength) {
                containerActivity.setVisibility(View.GONE);

                // Populate the Strength info
                String currentName = model.getString("activity");

                if (currentName != null)
                {
                    containerActivity2.setVisibility(View.VISIBLE);

                    ImageView icon = (ImageView) containerActivity2.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.workout_55);

                    TextView text = (TextView) containerActivity2.findViewById(R.id.text);
                    text.setText(currentName);
                }
            } else {
                final Spinner inputActivity = (Spinner) findViewById(R.id.inputActivity);

                containerActivity.setVisibility(View.VISIBLE);

                List<Model> serverActivities = resourcesModel.getModelList("activities");
                ArrayList<String> allowedActivities = new ArrayList<>();
                int currentPosition = 0;

                int foundPosition = 0;
                // Filtering keeps entries whose type equals the workout type and whose is_recent
                // is exactly "false", and removes the rest through the iterator. Each kept id is
                // appended to allowedActivities, and foundPosition becomes the kept index that
                // matches activity_id, staying 0 if none match. Example: with type running and
                // entries A (running, false), B (cycling), C (running, false) and activity_id C, A
                // gets index 0, B is removed and C gets index 1, so foundPosition is 1.
                Iterator<Model> iterator = resourcesModel.getModelList("activities").iterator();
                while (iterator.hasNext()) {
                    Model serverActivity = iterator.next();
                    boolean notRecent = "false".equals(serverActivity.getString("is_recent"));

                    if (!type.equals(serverActivity.getString("type")) || !notRecent) {
                        iterator.remove();
                        continue;
                    }

                    allowedActivities.add(serverActivity.getString("id"));

                    if (serverActivity.getString("id").equals(model.getString("activity_id"))) {
                        foundPosition = currentPosition;
                    }

                    currentPosition++;
                }

                ActivitySpinnerArrayAdapter spinnerArrayAdapter = new ActivitySpinnerArrayAdapter(this, R.layout.workout_edit_activity_spinner_item, serverActivities);
                inputActivity.setAdapter(spinnerArrayAdapter);
                binder.bindSpinner(inputActivity, allowedActivities, "activity_id");

                // For this id and the cardiogym type, the dropdown opens at once instead of
                // waiting for a tap.
                if (model.getInt("activity_id") == 1 && "cardiogym".equals(type)) {
                    inputActivity.performClick();
                }

                // Registered with the binder so that the selected item's name and icon_id are
                // copied into the workout model alongside activity_id; the cast relies on the
                // adapter holding Model items.
                binder.bindSaver(new Runnable() {
                    @Override
                    public void run() {
                        Model selectedItem = (Model) inputActivity.getSelectedItem();
                        model.put("activity", selectedItem.getString("name"));
                        model.put("icon_id", selectedItem.getString("icon_id"));
                    }
                });

                // Update spinner
                inputActivity.setSelection(foundPosition);
            }
        }
    }

    @Override
    protected void onSave() {
        Model currentModel = getCurrentModel();
        if (currentModel != null) {
            getBrireLorManager().execute(new SaveWorkoutRequest(currentModel),
                    new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model model) {
                            // Purging both entries keeps a later edit screen from reusing this
                            // workout or these resources; the screen closes only when the save
                            // banner is closed.
                            BackgroundData.purge("background_data_workout");
                            BackgroundData.purge("background_data_resources");

                            Utilities.showSaveBanner(getActivity(), new Utilities.BannerClose() {
                                @Override
                                public void onBannerClose() {
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // A failed save only prints the trace, and the screen stays open with
                            // the edits intact.
                            spiceException.printStackTrace();
                        }
                    });
        }
    }

    @Override
    protected Model getCurrentModel() {
        FragmentManager sfm = getSupportFragmentManager();
        if (sfm != null) {
            List<Fragment> fragments = sfm.getFragments();
            if (fragments != null) {
                // Each WorkoutEditFragment writes its input back first, and then the binder reads
                // its views back. With several such fragments the binder reads back once per
                // fragment, and with none it does not read back at all.
                for (Fragment frag : fragments) {
                    if (frag instanceof WorkoutEditFragment) {
                        WorkoutEditFragment workoutFrag = (WorkoutEditFragment) frag;
                        workoutFrag.readBack();
                        binder.readBack();
                    }
                }
            }
        }

        // Returns whatever BackgroundData holds, which is null if the workout never loaded; onSave
        // then sends nothing.
        return BackgroundData.get("background_data_workout");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.save) {
            Model model = getCurrentModel();
            // A duration stored as the string "0" blocks saving with a toast, while a null model
            // falls through to onSave, which does nothing. The super call runs for every item,
            // save included.
            if (model != null && "0".equals(model.getString("duration"))) {
                Toast.makeText(this, getString(R.string.You_need_to_enter_time_to_be_able_to_save), Toast.LENGTH_SHORT).show();
            } else {
                onSave();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps pager positions to tabs: strength gives Standard, Exercises, Advanced, and other types
     * give Standard, Advanced, so position 1 means Advanced there. getItem, getPageTitle and
     * getCount must change together.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private boolean strength;

        public SectionsPagerAdapter(Context context, FragmentManager fm, boolean strength) {
            super(fm);

            this.context = context;
            this.strength = strength;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return WorkoutEditFragment.standard();
            } else if (position == 1 && strength) {
                return new ExercisesFragment();
            } else {
                return WorkoutEditFragment.advanced();
            }
        }

        @Override
        public int getCount() {
            return strength ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return context.getString(R.string.Standard);
            } else if (position == 1 && strength) {
                return context.getString(R.string.Exercises);
            } else {
                return context.getString(R.string.Advanced);
            }
        }
    }

    /**
     * Returns null until the resources request succeeds or a restore reads the stored entry.
     */
    public Model getResourcesModel() {
        return resourcesModel;
    }
}
