/*
 * Shows the cardio gym activities of one workout in a list, lets the user open each one in
 * CardioGymEditActivityActivity, and saves the whole workout. Resources load first, then the
 * workout comes from the intent or a GetWorkoutRequest. Both screens share it through
 * BackgroundData under "background_data_cardio". The edit screen changes entries in that shared
 * list in place by position, so this screen only refreshes its adapter when it returns. Saving
 * sends the shared workout with SaveWorkoutRequest and closes the screen after the save banner
 * closes.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.cardiogym;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRequest;
import com.ixraria.brirelor.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.brirelor.ui.diary.edit.SaveHelperBrireLorActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class CardioGymEditWorkoutActivity extends SaveHelperBrireLorActivity implements AdapterView.OnItemClickListener{

    /** The activities list. */
    @InjectView(R.id.activityListView)
    ListView activityListView;
    /** Adapter for list. */
    private ActivitiesAdapter listAdapter;

    /** the resources */
    private Model resources;

    /**
     * Only the resources go into the saved state; the workout itself stays in BackgroundData.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable("resources", resources);
    }

    /**
     * Display the UI.
     */
    private void displayUi(){
        // The adapter is built on the same list object the shared workout holds, so edits made
        // elsewhere show up after notifyDataSetChanged. Resources must already be set, because the
        // adapter reads their "activities" list.
        List<Model> cardiogym_activities = getCardioGymActivities();
        listAdapter = new ActivitiesAdapter(this, R.layout.cardio_gym_edit_activity_list_item, resources, cardiogym_activities);
        activityListView.setAdapter(listAdapter);
        activityListView.setOnItemClickListener(this);
        registerForContextMenu(activityListView);

        setLoaded(true);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo){
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        getActivity().getMenuInflater().inflate(R.menu.edit_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // ArrayAdapter keeps the list it was given, so removing an item here also drops it from
        // the shared workout that onSave sends.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (item.getItemId() == R.id.edit){
            editItem(info.position);
        } else if (item.getItemId() == R.id.delete){
            final Model toRemove = listAdapter.getItem(info.position);
            listAdapter.remove(toRemove);
            toastShort(R.string.Deleted);
        }
        return true;
    }

    /**
     * @return List of activities for this cardio gym workout.
     */
    private List<Model> getCardioGymActivities(){
        Model model = getWorkout();
        return model.getModelList("cardiogym_activities");
    }

    /**
     * @return The workout for this activity.
     */
    private Model getWorkout(){
        // Holds nothing until notationLoaded has stored the workout.
        return BackgroundData.get("background_data_cardio");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cardio_gym_edit_activity_list_activity);

        setLoaded(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the resources come from the bundle and no request is made.
        if (savedInstanceState != null){
            resources = (Model)savedInstanceState.getSerializable("resources");
            displayUi();
        } else {
            // Resources load before the notation, so displayUi always has them when it builds the
            // adapter.
            getBrireLorManager().loadOnce(new GetResourcesRequest(), new ToastingModelListener(getActivity()){
                @Override
                protected void onSuccess(Model result){
                    resources = result;
                    loadNotation();
                }
            });
        }
    }

    /**
     * Load the notation.
     */
    private void loadNotation(){
        String id = getIntent().getStringExtra("id");
        // Without an id, the caller passes the whole workout in the "model" extra, for example a
        // workout not yet stored, and it is tagged as a workout here.
        if (id == null){
        	Model model = (Model)getIntent().getSerializableExtra("model");
        	model.put("notation_type", "workout");
            notationLoaded(model);
        } else {
	        GetWorkoutRequest getWorkoutRequest = new GetWorkoutRequest(id).setExpire(-1L);
	        getBrireLorManager().loadOnce(getWorkoutRequest, new ToastingModelListener(getActivity()){
	            @Override
	            protected void onSuccess(Model result){
	                notationLoaded(result);
	            }
	        });
        }
    }

    /**
     * @param notation The notation was loaded.
     */
    private void notationLoaded(Model notation){
        // The workout is stored before any edit screen opens, because that screen finds its entry
        // in BackgroundData by position. With edit_position 2 the third entry opens at once; a
        // missing key gives -1 and nothing opens. The key is removed so it does not stay in the
        // shared workout.
        BackgroundData.put("background_data_cardio", notation);
        int edit_position  = notation.getInt("edit_position", -1);
        if(edit_position >-1){
        	notation.remove("edit_position");
        	editItem(edit_position);
        }
        displayUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    protected void onSave(){
        // The request carries every edit made by the edit screens, since they all wrote into this
        // same model.
        Model workout = getWorkout();
        getBrireLorManager().execute(new SaveWorkoutRequest(workout), new ToastingModelListener(getActivity()){
            @Override
            public void onSuccess(Model result){
                Utilities.showSaveBanner(CardioGymEditWorkoutActivity.this.getActivity(), new Utilities.BannerClose(){
                    @Override
                    public void onBannerClose(){
                        CardioGymEditWorkoutActivity.this.finish();
                    }
                });
            }
        }.progress(R.string.general_saving_progress));
    }

	private void fixKcalAndDistance(Model model) {
		if ("".equals(model.getString("kcal")))
        model.put("kcal", "0");
        if ("".equals(model.getString("distance")))
        model.put("distance", "0");
	}
    
    @Override
    protected Model getCurrentModel(){
        // The base class gets the shared workout as the model being edited.
        return BackgroundData.get("background_data_cardio");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Save runs onSave here, and the item is still passed on to the base class.
        if (item.getItemId() == R.id.save){
            onSave();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
        editItem(position);
    }

    /**
     * Create a new activity.
     */
    public void onAddNewActivity(View v){
        // A new entry gets default values and the "new" flag. The edit screen removes entries that
        // still carry the flag when the user cancels, so an unsaved addition does not stay in the
        // list.
        Model activity = new Model();
        activity.put("activity_id", 1);
        activity.put("activity", "running?");
        activity.put("new", true);
        getCardioGymActivities().add(activity);
        // The adapter shares the list, so the new entry is its last item: with 3 entries, the
        // count becomes 4 and position 3 opens.
        editItem(listAdapter.getCount() - 1);
    }


    /**
     * Edit a cardio gym activity.
     */
    private void editItem(int position){
        // The edit screen looks up its entry by this position in the shared list.
        Intent intent = new Intent(this, CardioGymEditActivityActivity.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The list refreshes whatever the result code, because the edit screen changes, removes or
        // restores entries in the shared list before it finishes.
        listAdapter.notifyDataSetChanged();
    }

    private static class ActivitiesAdapter extends ArrayAdapter<Model>{

        /** Inflater. */
        private final LayoutInflater inflater;
        /**
         * Maps a resource activity's "id" string to that resource activity, and is used to fill in
         * missing icons.
         */
        private final Map<String, Model> resourceActivityMap;

        public ActivitiesAdapter(Activity activity, int resource, Model resources, List<Model> items){
            super(activity, resource, items);
            inflater = activity.getLayoutInflater();
            resourceActivityMap = mapActivities(resources);
        }

        /**
         * For every activity in the resources map activity_id -> activity.
         *
         * @param resources The resources.
         * @return A map with activity_id -> activity.
         */
        private Map<String, Model> mapActivities(final Model resources){
            Map<String, Model> resourceActivityMap = new HashMap<String, Model>();
            // If two resource activities share an id, the later one wins.
            List<Model> activities = resources.getModelList("activities");
            for (Model activity : activities){
                resourceActivityMap.put(activity.getString("id"), activity);
            }
            return resourceActivityMap;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent){
            final Holder holder = Utilities.hold(convertView, R.layout.cardio_gym_edit_activity_list_item, parent, inflater, R.id.icon, R.id.text,
                    R.id.time);

            final Model item = getItem(position);
            TextView text = holder.getText(R.id.text);
            text.setText(item.getString("activity"));
            // The duration is stored in seconds and shown as whole minutes, rounded down: 150
            // seconds shows "2".
            long seconds = item.getLong("duration", 0L);
            holder.getText(R.id.time).setText("" + (seconds / 60));
            try{
                // getIdentifier returns 0 when there is no drawable with that name. getDrawable(0)
                // then throws NotFoundException, which is caught, so the row keeps whatever icon
                // the reused view already had. A null icon_id produces the name "workout_null".
                fixIcon(item);
                String iconId = item.getString("icon_id");
                String drawableName = "workout_" + iconId;
                int id = getContext().getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
                holder.getImage(R.id.icon).setImageDrawable(getContext().getResources().getDrawable(id));
            } catch (Resources.NotFoundException ex){
                ex.printStackTrace();
            }

            return holder.root;
        }

        /**
         * Fix the iconId if it is null.
         *
         * @param item The item to fix this on.
         */
        private void fixIcon(final Model item){
            // The icon id found is written into the item itself, so later calls skip the lookup.
            // The item stays unchanged when it has no activity_id or when the resources do not
            // know that id.
            final String iconId = item.getString("icon_id");
            if (iconId == null){
                final String activityId = item.getString("activity_id");
                if (activityId != null){
                    Model activityModel = resourceActivityMap.get(activityId);
                    if (activityModel != null){
                        item.put("icon_id", activityModel.get("icon_id"));
                    }
                }
            }
        }
    }
}
