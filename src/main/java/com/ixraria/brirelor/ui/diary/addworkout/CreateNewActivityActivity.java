/*
 * Builds a form for defining a new workout activity (name, type, burn level and icon), saves it
 * with SaveActivityRequest, forces a refresh of the resources, and then reopens AddWorkoutActivity
 * for the same "date" extra. The fragment loads the resources once and fills two parallel lists,
 * burnLevels and iconIds. Those lists back the burn level and icon spinners by index. Saving reads
 * each spinner's selected position as an index into its list, so it depends on the resources
 * callback having already run. The host activity only adds the fragment and handles Up.
 */
package com.ixraria.brirelor.ui.diary.addworkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.request.diary.SaveActivityRequest;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one CreateActivityFragment. The caller passes the workout "date"; once the new activity
 * is saved and the resources are refreshed, the activity picker is opened again for that date, so
 * the new activity can be picked there.
 */
public class CreateNewActivityActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. On recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            // The fragment gets no arguments. It reads "date" from this activity's intent at save
            // time, so the caller must put the extra on this activity's intent.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new CreateActivityFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without saving anything and without reopening the picker.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the form views and the two lists built from the resources. A spinner's selected
     * position is mapped back to a value only through these lists, so each adapter and its list
     * must keep the same order.
     */
    public static class CreateActivityFragment extends BrireLorFragment {
        /**
         * The workout types the app knows, in the order of the type spinner, with their labels.
         */
        private static final String[] TYPES = {"cardio", "strength", "sport", "class", "cardiogym"};
        /**
         * Must stay parallel with TYPES. For example, spinner position 4 shows the Cardio_gym
         * label and sends "cardiogym" to SaveActivityRequest.
         */
        private static final int[] TYPE_NAMES = {R.string.Cardio, R.string.Strength, R.string.Sports, R.string.Class, R.string.Cardio_gym};

        private TextView nameTextView;
        private Spinner typeSpinner;
        private Spinner burnLevelSpinner;
        private Spinner iconSpinner;
        /**
         * Kept so that the selected row's position gives back the burn level's "id"; the spinner
         * itself only holds the names.
         */
        private List<Model> burnLevels;
        /**
         * Held as strings and parsed to int only when saving. The order is the order in which each
         * id is first seen among the activities.
         */
        private ArrayList<String> iconIds;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without this call, onCreateOptionsMenu is never called and the save item never
            // appears.
            setHasOptionsMenu(true);
            View view = inflater.inflate(R.layout.create_activity_fragment, container, false);

            nameTextView = (TextView) view.findViewById(R.id.name);
            typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
            burnLevelSpinner = (Spinner) view.findViewById(R.id.burnLevelSpinner);
            iconSpinner = (Spinner) view.findViewById(R.id.iconSpinner);

            List<String> typeNames = new ArrayList<String>();
            for (int typeName : TYPE_NAMES) {
                typeNames.add(getString(typeName));
            }
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, android.R.id.text1, typeNames);
            typeSpinner.setAdapter(typeAdapter);

            // Unlike the forced refresh after saving, this uses loadOnce. The burn level and icon
            // spinners stay empty until onSuccess runs.
            getBrireLorManager().loadOnce(new GetResourcesRequest(), new ToastingModelListener(getActivity()) {
                @Override
                public void onSuccess(Model result) {
                    // Burn levels are listed as {id, name}; the name is shown, the id is sent.
                    burnLevels = result.getModelList(S.Resources.burn_levels);
                    List<String> burnLevelNames = new ArrayList<String>();
                    for (Model burnLevel : burnLevels) {
                        burnLevelNames.add(burnLevel.getString("name"));
                    }
                    burnLevelSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, android.R.id.text1, burnLevelNames));

                    // The icons offered are the ones the known activities use, each once.
                    iconIds = new ArrayList<String>();
                    for (Model activity : result.getModelList(S.Resources.activities)) {
                        String iconId = activity.getString("icon_id");
                        // Skips activities that have no icon and drops repeats. For example, icon
                        // ids "3", "3", null, "7" give the list ["3", "7"].
                        if (iconId != null && !iconIds.contains(iconId)) {
                            iconIds.add(iconId);
                        }
                    }
                    iconSpinner.setAdapter(new IconAdapter(getActivity(), iconIds));
                }
            });

            return view;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The inflated save item is the one onOptionsItemSelected matches by R.id.save.
            inflater.inflate(R.menu.save, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.save) {
                // Only the exact empty string is rejected here, because the text is not trimmed
                // before the check.
                final String name = nameTextView.getText().toString();
                if ("".equals(name)) {
                    Toast.makeText(getActivity(), getString(R.string.You_need_to_enter_a_name_of_the_activity), Toast.LENGTH_SHORT).show();
                } else if (!Utilities.toastOffline(getActivity(), R.string.You_need_an_internet_connection_to_create_activities)) {
                    // The position of the type spinner indexes TYPES directly, which is valid
                    // because the adapter was built from TYPE_NAMES in the same order.
                    String type = TYPES[typeSpinner.getSelectedItemPosition()];
                    // Selecting burn level row 2 sends burnLevels.get(2).getInt("id"), not the
                    // number 2.
                    int burnLevelId = burnLevels.get(burnLevelSpinner.getSelectedItemPosition()).getInt("id");
                    // The icon id string is turned into a number here; Integer.parseInt throws
                    // NumberFormatException if the id is not numeric.
                    int iconId = Integer.parseInt(iconIds.get(iconSpinner.getSelectedItemPosition()));
                    getBrireLorManager().execute(new SaveActivityRequest(name, type, burnLevelId, iconId), new ToastingModelListener(getActivity()) {
                        @Override
                        protected void onSuccess(Model result) {
                            // A forced refresh, so the cached resources the picker loads include
                            // the new activity. The screen moves on only after it succeeds.
                            getBrireLorManager().refresh(new GetResourcesRequest(), new ToastingModelListener(getActivity()) {
                                @Override
                                protected void onSuccess(Model result) {
                                    // Opens a new picker for the date this screen was given.
                                    // Finishing the host afterwards means Back does not return to
                                    // the filled-in form.
                                    Intent intent = new Intent(getActivity(), AddWorkoutActivity.class);
                                    intent.putExtra("date", getActivity().getIntent().getStringExtra("date"));
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }.progress(R.string.Refreshing_dot_dot));
                        }
                    }.progress(R.string.general_saving_progress));
                }
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Shows each icon id as its w_workout_<icon_id> drawable, falling back to w_workout_1 like
         * the activity list does.
         */
        private static class IconAdapter extends ArrayAdapter<String> {

            /**
             * The layout resource is 0 because getView builds its own ImageView and never inflates
             * a layout.
             */
            public IconAdapter(Context context, List<String> iconIds) {
                super(context, 0, iconIds);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because the only recycled views this adapter sees are the
                // ImageViews it creates below.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(getContext());
                    // Converts 8dp to pixels. At a density of 2.0 this gives 16px on every side.
                    int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                    view.setPadding(padding, padding, padding, padding);
                }
                int resourceId = getContext().getResources().getIdentifier("w_workout_" + getItem(position), "drawable", getContext().getPackageName());
                // getIdentifier returns 0 when no drawable has that name. For example, an icon id
                // of "42" with no w_workout_42 drawable shows w_workout_1 instead.
                if (resourceId == 0) {
                    resourceId = getContext().getResources().getIdentifier("w_workout_1", "drawable", getContext().getPackageName());
                }
                view.setImageResource(resourceId);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The dropdown rows reuse the same icon view as the selected item, so the list
                // shows icons only.
                return getView(position, convertView, parent);
            }
        }
    }
}
