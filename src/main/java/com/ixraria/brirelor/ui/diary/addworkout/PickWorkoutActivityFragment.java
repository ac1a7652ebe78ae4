/*
 * Shows the workout activities returned by a resources request and lets the user pick one or
 * several of them. onCreateView builds the list and pairs the request with its listener, and
 * onActivityCreated then starts the load, so it depends on onCreateView having run first. When the
 * load succeeds, activities named in the intent's "highlighted" extra are copied to the top and
 * preselected, and the adapter is bound with a search filter. In single mode a click builds a new
 * workout and hands it to the host AddWorkoutActivity. In multi mode clicks toggle entries in the
 * adapter's selected map, which the save menu item returns as the activity result.
 */
package com.ixraria.brirelor.ui.diary.addworkout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.ui.diary.pager.ActivitiesArrayAdapter;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class PickWorkoutActivityFragment extends RefreshingBrireLorFragment {

    /**
     * Created only in the success callback, so it is null until the activities have loaded;
     * setSelected and the save item rely on it.
     */
    private ActivitiesArrayAdapter adapter;
    private RequestAndListen requestAndListen;
    /**
     * When true, clicks toggle selection instead of starting a workout and no create footer is
     * added; onCreateView reads it, so it must be set before the view is built.
     */
    boolean multi = false;

    /**
     * Chooses the save menu instead of the create menu in onCreateOptionsMenu.
     */
    private boolean save = false;
    protected void setMulti() {
        this.multi = true;
    }

    protected void setSave() {
        this.save = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.workout_activity_list_fragment, container, false);
        assert rootView != null;
        final ListView list = (ListView) rootView
                .findViewById(R.id.activitiesList);
        // The footer leads to the create screen and is only offered when picking a single
        // activity.
        if (!multi) {
            View v = inflater.inflate(R.layout.workout_activity_list_footer, list, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCreateActivity();
                }
            });
            list.addFooterView(v);
        }

        // The request is only paired with its listener here; onActivityCreated runs the load, and
        // refreshable hands the same pair out for later refreshes.
        requestAndListen = new RequestAndListen(new GetResourcesRequest(),
                new ToastingModelListener(getActivity()) {
                    @Override
                    protected void onSuccess(final Model result) {
                        List<Model> activityModels = result
                                .getModelList(S.Resources.activities);
                        // The response can arrive after the fragment has left its activity, and
                        // then the list is not built.
                        FragmentActivity activity = PickWorkoutActivityFragment.this.getActivity();
                        if (activity != null) {
                            List<String> highlighted = (ArrayList<String>) activity.getIntent().getSerializableExtra("highlighted");
                            if (highlighted != null) {
                                List<Model> highlightedModels = new ArrayList<Model>();
                                for (String h: highlighted) {
                                    for (Model m: activityModels) {
                                        // Entries are matched by name, and recent entries are
                                        // skipped, so only the regular entry of an activity gets a
                                        // highlighted copy.
                                        if (m.getString(S.Workout.Activity.name).equals(h) && !m.getBoolean(S.Workout.Activity.is_recent, false)) {
                                            // The copy carries the "highlight" flag, while the
                                            // original entry stays unflagged in its usual place in
                                            // the list.
                                            Model toAdd = SerializationUtils.clone(m);
                                            toAdd.put("highlight", true);
                                            highlightedModels.add(0, toAdd);
                                        }
                                    }
                                }
                                // Both loops insert at index 0, which keeps the extra's order at
                                // the top: for highlighted ["Run","Swim"], highlightedModels
                                // becomes [Swim, Run], then Swim and then Run are put first,
                                // giving [Run, Swim, ...].
                                for (Model m: highlightedModels) {
                                    activityModels.add(0, m);
                                }
                            }

                            adapter = createAdapter(activityModels);
                            // Every flagged copy goes into the selected map; setSelected toggles,
                            // so an id already present in the map from the "selected" extra is
                            // taken out.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                Model item = adapter.getItem(i);
                                if (item.getBoolean("highlight", false)) {
                                    setSelected(item);
                                }
                            }

                            list.setAdapter(adapter);
                            EditText searchText = (EditText) rootView.findViewById(R.id.searchText);
                            searchText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                                    // Each edit of the search text reruns the adapter's filter
                                    // with the whole current text.
                                    adapter.getFilter().filter(charSequence);
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });

                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView,
                                                        View view, int i, long l) {
                                    // The click position is used as an index into activityModels,
                                    // the list that already has the highlighted copies at its
                                    // front.
                                    final Model model = activityModels.get(i);
                                    onItemClicked(model);
                                }
                            });

                        }
                    }
                }.progress(R.string.pick_workout_activity_request_progress_string));
        // The cast fails if the host is not a BrireLorActivity. The exception is printed and the
        // view is still returned.
        try {
            ((BrireLorActivity) getActivity()).hideSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void openCreateActivity() {
        if (Utilities.toastOffline(getActivity(),
                R.string.You_need_an_internet_connection_to_create_activities)) {
            // Offline -> caught here
            return;
        }
        // The create screen gets the same date, and this activity finishes, so going back from
        // there does not return to this list.
        Intent intent = new Intent(getActivity(),
                CreateNewActivityActivity.class);
        // The date comes from the arguments that newInstance sets; a fragment built without them
        // has no arguments to read.
        final String date = getArguments().getString("date");
        intent.putExtra("date", date);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The adapter starts with the intent's "selected" extra, a map from activity id to model, as
     * its selection.
     */
    protected ActivitiesArrayAdapter createAdapter(List<Model> activityModels) {
        HashMap<String, Model> selected = (HashMap<String, Model>)getActivity().getIntent().getSerializableExtra("selected");
        return new ActivitiesArrayAdapter(getActivity(), R.layout.workout_edit_activites_list_item, activityModels, selected);
    }

    /**
     * In single mode a cardiogym pick is wrapped as the first entry of "cardiogym_activities", and
     * any other type gets the id and name directly on the workout under the same keys; the host
     * must be an AddWorkoutActivity for the cast below.
     */
    protected void onItemClicked(Model model) {
        if (multi) {
            setSelected(model);
        } else {
            final String date = getArguments().getString("date");
            final String type = model.getString(S.Notation.Workout.Activity.type);
            Model workout = new Model();
            if ("cardiogym".equals(type)) {
                Model activity = new Model();
                activity.put(S.Notation.Workout.CardioGymActivity.activity_id,
                        model.getString(S.Notation.Workout.Activity.id));
                activity.put(S.Notation.Workout.CardioGymActivity.activity,
                        model.getString(S.Notation.Workout.Activity.name));
                workout.getModelList("cardiogym_activities")
                        .add(activity);
                // open the added activity in edit mode
                workout.put("edit_position", 0);
            } else {
                workout.put(S.Notation.Workout.CardioGymActivity.activity_id,
                        model.getString(S.Notation.Workout.Activity.id));
                workout.put(S.Notation.Workout.CardioGymActivity.activity,
                        model.getString(S.Notation.Workout.Activity.name));
            }
            workout.put(S.Notation.Workout.type, type);
            workout.put(S.Notation.date, date);
            ((AddWorkoutActivity) getActivity()).newWorkout(workout);
        }
    }

    /**
     * Toggles the model in the adapter's selected map, keyed by its "id", and then redraws the
     * list so the change shows.
     */
    private void setSelected(Model model) {
        String id = model.getString("id");
        if (id == null) {
            model.put("id", "s");
        }
        Map<String, Model> selected = adapter.getSelected();
        if (selected.containsKey(id)) {
            selected.remove(id);
        } else {
            selected.put(id, model);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Save mode shows a save action, and otherwise an action that opens the create screen.
        if (save) {
            inflater.inflate(R.menu.save, menu);
        } else {
            inflater.inflate(R.menu.create_activity, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected map goes back under the same "selected" key that createAdapter reads, so a
        // caller can pass it in again on the next pick.
        if (item.getItemId() == R.id.save) {
            Intent i = new Intent ();
            i.putExtra("selected", adapter.getSelected());
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        } else if (item.getItemId() == R.id.create) {
            openCreateActivity();
        }

        // The base class is still called after both the save and the create item have been
        // handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Load the activities list
        ModelRequest request = requestAndListen.getRequest();
        // The cast needs the stored request to be loadable; the one built in onCreateView is a
        // GetResourcesRequest.
        LoadableModelRequest loadableRequest = (LoadableModelRequest) request;
        getBrireLorManager().load(loadableRequest,
                requestAndListen.getListener());
    }

    /**
     * The date stored here is what openCreateActivity and onItemClicked read back from the
     * arguments.
     */
    public static Fragment newInstance(String date) {
        PickWorkoutActivityFragment fragment = new PickWorkoutActivityFragment();
        Bundle args = new Bundle();
        args.putString("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public RequestAndListen refreshable() {
        return requestAndListen;
    }

}
