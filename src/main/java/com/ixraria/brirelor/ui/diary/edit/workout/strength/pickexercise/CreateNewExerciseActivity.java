/*
 * Shows a form for creating a new strength exercise and returns it to the caller. The activity
 * adds CreateExerciseFragment. The fragment loads the resources model and fills a spinner with the
 * muscle groups that hold at least one exercise, sorted by display name. It preselects the group
 * named by the "raw_name" extra. On save it checks the name, the selection and connectivity, then
 * runs SaveStrengthExerciseRequest and after that a refresh of GetResourcesRequest. Only then does
 * it return a Model under "selected" with RESULT_OK. Spinner positions index into groupModels,
 * which the load callback, the adapter and the save path share.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise;

import android.app.Activity;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.request.diary.SaveStrengthExerciseRequest;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateNewExerciseActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A null bundle means first creation; on recreation the fragment manager restores the
        // existing fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new CreateExerciseFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class CreateExerciseFragment extends BrireLorFragment {
        private TextView nameTextView;
        private Spinner muscleSpinner;
        /**
         * Stays null until the resources load succeeds; position i in the spinner is element i of
         * this list after sorting.
         */
        private ArrayList<Model> groupModels;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without this call onCreateOptionsMenu is never invoked, and the save item would not
            // appear.
            setHasOptionsMenu(true);
            View view = inflater.inflate(R.layout.strength_edit_create_exercise_fragment, container, false);

            muscleSpinner = (Spinner) view.findViewById(R.id.groupSpinner);
            nameTextView = (TextView) view.findViewById(R.id.name);

            // This raw group name is compared with every group key below to find the one to
            // preselect.
            final String selected_raw_name = getActivity().getIntent().getStringExtra("raw_name");
            getBrireLorManager().loadOnce(new GetResourcesRequest(), new ToastingModelListener(getActivity()) {
                @Override
                public void onSuccess(Model result) {
                    // A new list is built on every success, and the adapter set at the end wraps
                    // this new list.
                    groupModels = new ArrayList<Model>();
                    Model groupMap = result.getModel("strength_exercises");
                    for (String raw_name : groupMap.keySet()) {
                        // Only muscle groups that contain at least one exercise
                        if (groupMap.getModelList(raw_name).iterator().hasNext()) {
                            // getIdentifier returns 0 when no string named muscle_<key> exists;
                            // for key "chest" it looks up muscle_chest, and a missing one falls
                            // back to muscle_other.
                            int nameId = getResources().getIdentifier("muscle_" + raw_name, "string", getActivity().getPackageName());
                            String name = getString(nameId != 0 ? nameId : R.string.muscle_other);
                            Model groupModel = new Model();
                            groupModel.put("raw_name", raw_name);
                            // The group is flagged rather than its index kept, because the sort
                            // below moves entries.
                            if (selected_raw_name.equals(raw_name)) {
                                groupModel.put("selected", true);
                            }
                            groupModel.put("name", name);
                            groupModels.add(groupModel);
                        }
                    }
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "abs".
                    Collections.sort(groupModels, new Comparator<Model>() {
                        @Override
                        public int compare(Model lhs, Model rhs) {
                            return lhs.getString("name").compareTo(rhs.getString("name"));
                        }
                    });

                    MuscleGroupAdapter adapter = new MuscleGroupAdapter(getActivity(), R.layout.simple_spinner_item, groupModels);
                    muscleSpinner.setAdapter(adapter);
                    // The selection is found by the flag after sorting; if no group is flagged,
                    // the spinner keeps its default first item.
                    for (int i = 0; i<groupModels.size(); i++) {
                        if (groupModels.get(i).containsKey("selected")) {
                            muscleSpinner.setSelection(i);
                            break;
                        }
                    }

                }
            });

            return view;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.save, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.save) {
                // Only an exactly empty name is rejected; a name of spaces passes.
                final String name = nameTextView.getText().toString();
                if ("".equals(name)) {
                    Toast.makeText(getActivity(), getString(R.string.You_need_to_enter_a_name_of_the_exercise), Toast.LENGTH_SHORT).show();
                } else if (muscleSpinner.getSelectedItemPosition() < 0) {
                    // The groups have not loaded yet, or none holds an exercise: no group to save in.
                    Toast.makeText(getActivity(), getString(R.string.Please_wait), Toast.LENGTH_SHORT).show();
                } else {
                    // The save goes ahead only when toastOffline returns false; otherwise the
                    // fragment stays open.
                    if (!Utilities.toastOffline(getActivity(), R.string.You_need_an_internet_connection_to_create_new_exercises)) {
                        // This is the raw key sent to the server, read from the same list the
                        // spinner shows.
                        String muscleGroup = groupModels.get(muscleSpinner.getSelectedItemPosition()).getString("raw_name");
                        getBrireLorManager().execute(new SaveStrengthExerciseRequest(name, muscleGroup), new ToastingModelListener(getActivity()) {
                            @Override
                            protected void onSuccess(Model result) {
                                final String id = result.getString("id");
                                // The resources are fetched again before returning, so that a
                                // later load of the exercise list can include the new exercise.
                                getBrireLorManager().refresh(new GetResourcesRequest(), new ToastingModelListener(getActivity()) {
                                    @Override
                                    protected void onSuccess(Model result) {
                                        // Both id and exercise_id hold the new id, matching the
                                        // shape of a picked row, whose id the list fragment moves
                                        // to exercise_id. StrengthEditExerciseListFragment
                                        // forwards this model as "selected_exercise".
                                        Intent returnIntent = new Intent();
                                        Model selected = new Model();
                                        selected.put("id", id);
                                        selected.put("group_name", groupModels.get(muscleSpinner.getSelectedItemPosition()).getString("name"));
                                        selected.put("weight_info", "");
                                        selected.put("exercise_id", id);
                                        selected.put("group_raw_name", groupModels.get(muscleSpinner.getSelectedItemPosition()).getString("raw_name"));
                                        selected.put("name", name);
                                        selected.put("std", false);
                                        returnIntent.putExtra("selected", selected);
                                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                                        getActivity().finish();
                                    }
                                }.progress(R.string.Refreshing_dot_dot));
                            }
                        }.progress(R.string.general_saving_progress));
                    }
                }
            }
            // The save branch still falls through to super, so the click is not reported as
            // consumed here.
            return super.onOptionsItemSelected(item);
        }

        /**
         * Each row shows only the "name" field of its group model.
         */
        private class MuscleGroupAdapter extends ArrayAdapter<Model> {
            private final List<Model> modelList;

            public MuscleGroupAdapter(Context context, int resource, List<Model> models) {
                super(context, resource, models);
                modelList = models;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh view is inflated on every call, and convertView is not reused.
                View view = getActivity().getLayoutInflater().inflate(R.layout.simple_spinner_item, parent, false);

                Model item = modelList.get(position);

                TextView name = (TextView) view.findViewById(android.R.id.text1);
                name.setText(item.getString("name"));

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The drop-down rows use the same layout and text as the closed spinner.
                return getView(position, convertView, parent);
            }
        }
    }
}
