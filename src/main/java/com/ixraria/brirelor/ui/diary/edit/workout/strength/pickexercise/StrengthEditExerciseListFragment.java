/*
 * Lists strength exercises for the user to pick, either from the muscle group in the "group"
 * argument or from all groups with a search box. onCreateView builds requestAndListen through
 * setupListView, onActivityCreated loads it once, and refreshable hands the same object to
 * pull-to-refresh. Tapping a row returns that exercise under "selected_exercise", with its id
 * moved to exercise_id. The footer and the create menu item both open CreateNewExerciseActivity
 * with request code 11, and its result is forwarded under the same key. requestAndListen must
 * exist before onActivityCreated runs, so the fragment relies on onCreateView coming first.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.ui.information.ExerciseInformationActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.AdapterFilter;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class StrengthEditExerciseListFragment extends RefreshingBrireLorFragment {

    private BrireLorManager brireLorManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requestAndListen was built in onCreateView, which runs before onActivityCreated in the
        // fragment lifecycle.
        getBrireLorManager().loadOnce(requestAndListen);
        try {
            ((BrireLorActivity)getActivity()).hideSoftKeyboard();
        } catch (Exception e) {
            // Hiding the keyboard is best effort; any failure, including a host that is not a
            // BrireLorActivity, is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_exercise, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The footer view triggers the same create path.
        if (item.getItemId() == R.id.create) {
            openCreateExercise();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is the "group" argument; its "name" chooses the mode and its "raw_name" picks the
     * exercise list.
     */
    private Model group;
    private View layout;
    /**
     * Row clicks index into this list, and it is also the list the adapter was built on.
     */
    private ArrayList<Model> exercises;

    @InjectView(R.id.exerciseListView) ListView exerciseListView;
    @InjectView(R.id.listviewHeader) View listViewHeader;
    @InjectView(R.id.headerIcon) ImageView headerIcon;
    @InjectView(R.id.groupText) TextView groupText;
    @InjectView(R.id.searchText) EditText searchText;

    private ExercisesAdapter adapter;
    private void setupListView() {
        requestAndListen = new RequestAndListen(new GetResourcesRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                // The extra keys below are written into the model objects of the response itself.
                Model muscleGroups = result.getModel("strength_exercises");
                String groupName = group.getString("name");
                String groupRawName = group.getString("raw_name");


                // All-exercises mode is chosen by comparing the display name with the localized
                // All_exercises string, not by a raw key.
                if (getString(R.string.All_exercises).equals(groupName)) {
                    //All exercises
                    searchText.setVisibility(View.VISIBLE);
                    searchText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                    exercises = new ArrayList<Model>();

                    // Exercises of all groups are appended group by group, in the key order of the
                    // map.
                    for (String raw_name : muscleGroups.keySet()) {
                        // A key with no muscle_<key> string is named as the other group.
                        int nameId = getResources().getIdentifier("muscle_" + raw_name, "string", getActivity().getPackageName());
                        String translatedName = getString(nameId != 0 ? nameId : R.string.muscle_other);
                        List<Model> ex = muscleGroups.getModelList(raw_name);
                        for (Model e : ex) {
                            // show_all makes the adapter show the group name and icon on each row.
                            e.put("group_name", translatedName);
                            e.put("group_raw_name", raw_name);
                            e.put("show_all", true);
                        }
                        exercises.addAll(ex);
                    }


                } else {
                    //exercises for selected group
                    exercises = (ArrayList<Model>) muscleGroups.getModelList(groupRawName);
                    for (Model e : exercises) {
                        e.put("group_name", groupName);
                        e.put("group_raw_name", groupRawName);
                    }
                    final String iconName = "muscle_" + groupRawName;
                    int id = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                    // A group without a muscle_<raw> drawable gets the muscle_other icon.
                    if (id == 0) {
                        id = getResources().getIdentifier("muscle_other", "drawable", getActivity().getPackageName());
                    }
                    headerIcon.setImageResource(id);
                    groupText.setText(groupName);
                    listViewHeader.setVisibility(View.VISIBLE);
                }
                // Each successful load, including a pull-to-refresh, replaces the adapter and its
                // snapshot with the new data.
                adapter = new ExercisesAdapter(getActivity(), R.layout.strength_edit_exercies_list_item, exercises);
                exerciseListView.setAdapter(adapter);
                exerciseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent returnIntent = new Intent();
                        Model selected = exercises.get(i);
                        // The "id" key is renamed to "exercise_id" on the listed model itself, so
                        // the result carries the same key as a newly created exercise.
                        selected.move("id", "exercise_id");
                        returnIntent.putExtra("selected_exercise", selected);
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    }
                });
                searchText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Every keystroke filters through a new ExerciseFilter over the adapter's
                        // full snapshot.
                        adapter.getFilter().filter(charSequence);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failure is only logged, and the list keeps whatever it showed before.
                spiceException.printStackTrace();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        brireLorManager = getBrireLorManager();

        // The fragment needs a "group" argument; its raw name is also passed on when creating an
        // exercise.
        group = (Model) getArguments().getSerializable("group");

        layout = inflater.inflate(R.layout.strength_edit_exercise_list, container, false);
        ListView listView = (ListView) layout.findViewById(R.id.exerciseListView);
        // The list is passed as parent only for layout params, with attach false, because
        // addFooterView attaches the footer.
        View footerView = inflater.inflate(R.layout.strength_edit_create_exercise_footer, listView, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreateExercise();
            }
        });
        listView.addFooterView(footerView);
        // This only builds the request; the load starts in onActivityCreated.
        setupListView();

        return layout;
    }

    private void openCreateExercise() {
        if (!Utilities.toastOffline(getActivity(), R.string.You_need_an_internet_connection_to_create_new_exercises)) {
            Intent i = new Intent(getActivity(), CreateNewExerciseActivity.class);
            i.putExtra("raw_name", group.getString("raw_name"));
            // Request code 11 is the one onActivityResult matches.
            startActivityForResult(i, 11);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes and a cancelled creation leave this picker open.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                Intent returnIntent = new Intent();
                // The model built by CreateExerciseFragment is forwarded unchanged, only renamed
                // from "selected" to "selected_exercise".
                Model selected = (Model) data.getSerializableExtra("selected");
                returnIntent.putExtra("selected_exercise", selected);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }
    }

    private class ExerciseFilter extends AdapterFilter {

        public ExerciseFilter(ArrayAdapter arrayAdapter, ArrayList itemList) {
            super(arrayAdapter, itemList);
        }

        @Override
        protected String getSearchText(Object o) {
            Model m = (Model)o;
            // Group and exercise names are joined without a separator, so "Chest" and "Bench
            // press" give "ChestBench press".
            return m.getString("group_name") + m.getString("name");
        }
    }

    private class ExercisesAdapter extends ArrayAdapter<Model> {
        final private ArrayList<Model> models;
        /**
         * A copy taken at construction keeps the full list for the filter, even if the list in
         * models changes.
         */
        private ArrayList<Model> originalExercises;
        public ExercisesAdapter(Context context, int resource, ArrayList<Model> models) {
            super(context, resource, models);
            this.models = models;
            originalExercises = new ArrayList<Model>();
            originalExercises.addAll(models);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.strength_edit_exercies_list_item, parent, false);

            Model model = models.get(position);

            TextView exerciseText = (TextView) view.findViewById(R.id.exerciseName);
            ImageView icon = (ImageView) view.findViewById(R.id.muscleGroupIcon);

            exerciseText.setText(model.getString("name"));

            TextView muscleGroupText = (TextView) view.findViewById(R.id.muscleGroupText);
            View infoBtn = view.findViewById(R.id.moreInfo);
            // The info button appears when the video id or the description is non-empty; for
            // example, no video and no description hides it.
            final Model video = model.getModel("video");
            String videoId = "";
            if (video != null) {
                videoId = video.getString("id");
            }
            // A missing description defaults to "", so it counts as empty in the check below.
            final String description = model.getString("description", "");
            final String finalVideoId = videoId;
            if (videoId.equals("") && description.equals("")) {
                infoBtn.setVisibility(View.GONE);
            } else {
                infoBtn.setVisibility(View.VISIBLE);
                infoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ExerciseInformationActivity.class);
                        i.putExtra("video_id", finalVideoId);
                        i.putExtra("description", description);
                        startActivity(i);
                    }
                });
            }
            // show_all is set only in all-exercises mode.
            if (model.containsKey("show_all")) {
                muscleGroupText.setText(model.getString("group_name"));
                final String iconName = "muscle_" + model.getString("group_raw_name");
                int id = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
                if (id == 0) {
                    id = getResources().getIdentifier("muscle_other", "drawable", getActivity().getPackageName());
                }
                icon.setImageResource(id);
            } else {
                // In single-group mode the header already names the group, so the per-row group
                // text, icon and separator are hidden.
                icon.setVisibility(View.GONE);
                muscleGroupText.setVisibility(View.GONE);
                view.findViewById(R.id.separator).setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // Each call returns a new filter over originalExercises.
            return new ExerciseFilter(this, originalExercises);
        }
    }

    private RequestAndListen requestAndListen;
    @Override
    protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
        // Pull-to-refresh is triggered from the exercise list only.
        return from.theseChildrenArePullable(R.id.exerciseListView);
    }

    @Override
    public RequestAndListen refreshable() {
        // Refresh reuses the same request and listener as the first load, so a refresh rebuilds
        // the list the same way.
        return requestAndListen;
    }
}
