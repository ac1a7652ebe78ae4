/*
 * Shows a list of muscle groups for picking a strength exercise, and passes the picked exercise
 * back to the calling activity. onCreateView inflates the list and starts the resources load. On
 * success, one row is built for each group that has exercises, with an icon id and a translated
 * name; the rows are sorted by name and an All exercises row is put first. Tapping a row starts
 * StrengthEditExerciseListActivity with that row's Model. onActivityResult then copies its
 * selected_exercise into this activity's result and finishes it.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StrengthEditMuscleGroupListFragment extends BrireLorFragment {
    /**
     * Request code matched in onActivityResult, so only results from the exercise list activity
     * are forwarded.
     */
    private static final int INTENT_CALLBACK_ID = 1;
    private Model model;


    /**
     * Assigned in onCreateView before setupListView runs, so the success callback has a list to
     * set its adapter on.
     */
    ListView muscleGroupListView;

    /**
     * Loads the resources and fills muscleGroupListView; the list stays empty until the request
     * succeeds.
     */
    private void setupListView(){
        getBrireLorManager().loadOnce(
                new GetResourcesRequest(),
                new ToastingModelListener(getActivity()){
                    @Override
                    public void onSuccess(Model response) {
                        List<Model> groupList = new ArrayList<Model>();
                        // strength_exercises maps each raw group name to its list of exercises,
                        // and those keys become the rows.
                        Model resourcesRaw = response.getModel("strength_exercises");
                        for (String raw_name : resourcesRaw.keySet()) {
                            List<Model> exerciseList = resourcesRaw.getModelList(raw_name);
                            for (Model exercise : exerciseList) {
                                // A group is listed only if it has at least one exercise
                                Model group = new Model();
                                // getIdentifier returns 0 when no resource has that name. For
                                // example, raw name chest looks up drawable muscle_chest, and a
                                // group with no such drawable gets muscle_other instead.
                                int iconId = getResources().getIdentifier("muscle_" + raw_name, "drawable", getActivity().getPackageName());
                                if (iconId == 0) {
                                    iconId = getResources().getIdentifier("muscle_other", "drawable", getActivity().getPackageName());
                                }
                                // The name falls back the same way, to muscle_other, since getString
                                // with id 0 throws Resources.NotFoundException.
                                int nameId = getResources().getIdentifier("muscle_" + raw_name, "string", getActivity().getPackageName());
                                if (nameId == 0) {
                                    nameId = R.string.muscle_other;
                                }
                                String translatedName = getString(nameId);
                                group.put("raw_name", raw_name);
                                group.put("icon_id", iconId);
                                group.put("name", translatedName);
                                groupList.add(group);
                                // Stops after the first exercise, so each group is added once
                                // however many exercises it has.
                                break;
                            }
                        }

                        // Sort by translated name
                        Collections.sort(groupList, new Comparator<Model>() {
                            @Override
                            public int compare(Model lhs, Model rhs) {
                                String lhsName = lhs.getString("name");
                                String rhsName = rhs.getString("name");
                                // String.compareTo orders by character code, so the sort is
                                // case-sensitive: Zebra sorts before abs.
                                return lhsName.compareTo(rhsName);
                            }
                        });
                        Model all_exercises = new Model();
                        all_exercises.put("name", getString(R.string.All_exercises));
                        all_exercises.put("icon_id", R.drawable.ic_layout_search);
                        all_exercises.put("raw_name", "");
                        // Inserted at index 0 after sorting, so this row stays on top whatever the
                        // translated names are.
                        groupList.add(0, all_exercises);

                        final MuscleGroupAdapter adapter = new MuscleGroupAdapter(getActivity(), R.layout.strength_edit_muscle_group_list_item, groupList);
                        muscleGroupListView.setAdapter(adapter);
                        muscleGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(getActivity(), StrengthEditExerciseListActivity.class);
                                // The whole row Model, with its raw_name, icon_id and name, is
                                // sent as the group extra.
                                Model group = adapter.getItem(position);
                                intent.putExtra("group", group);
                                startActivityForResult(intent, INTENT_CALLBACK_ID);
                            }
                        });
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == INTENT_CALLBACK_ID) {
            // Only RESULT_OK finishes the activity. On any other code the canceled result is set,
            // and this list stays open so another group can be picked.
            if (resultCode == Activity.RESULT_OK) {
                Intent returnIntent = new Intent();
                // The exercise is put into a new Intent so the caller receives it under the same
                // selected_exercise key.
                Model selectedExercise = (Model) data.getSerializableExtra("selected_exercise");
                returnIntent.putExtra("selected_exercise", selectedExercise);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                // Finishing returns straight to whoever started this activity, so the user does
                // not come back to the group list.
                getActivity().finish();
            }
            else {
                // Return nothing for  RESULT_CANCELLED
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.strength_edit_muscle_group_list, container, false);
        this.muscleGroupListView = (ListView) view.findViewById(R.id.muscleGroupListView);
        // setupListView needs muscleGroupListView assigned first, because its callback sets the
        // adapter on it.
        setupListView();
        return view;
    }

    @Override
    public void onResume() {
        // Reads the model argument on each resume; the cast requires it to have been stored as a
        // Serializable Model.
        this.model = (Model) getArguments().getSerializable("model");
        super.onResume();
    }

    private class MuscleGroupAdapter extends ArrayAdapter<Model> {
        public MuscleGroupAdapter(Context context, int resource, List<Model> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getActivity().getLayoutInflater().inflate(R.layout.strength_edit_muscle_group_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.muscleGroupName);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

            Model muscleGroup = getItem(position); // name, icon_id

            String name = muscleGroup.getString("name");
            // The All exercises row is recognized by its translated name. Its icon is the bundled
            // search drawable, so it is loaded without a catch.
            if (getString(R.string.All_exercises).equals(name)) {
                imageView.setImageDrawable(getResources().getDrawable(muscleGroup.getInt("icon_id")));
                textView.setText(name);
            }
            else {
                textView.setText(muscleGroup.getString("name"));
                // Group icons come from getIdentifier lookups. If the id cannot be loaded, the
                // icon is hidden and the row shows only the name.
                try {
                    imageView.setImageDrawable(getResources().getDrawable(muscleGroup.getInt("icon_id")));
                } catch (android.content.res.Resources.NotFoundException e) {
                    imageView.setVisibility(View.GONE);
                }
            }

            return rowView;
        }
    }

}
