/*
 * Shows the workout edit form in a standard or advanced layout, picked from the "type" argument
 * that the factory methods set. Once the activity is created, it takes the workout Model stored in
 * BackgroundData, binds it to the form through WorkoutEditBinder, and reads the form back into
 * that model when its view is destroyed. The hosting activity must be a BaseWorkoutActivity, which
 * supplies the tracks resource model.
 */
package com.ixraria.brirelor.ui.diary.edit.workout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.brirelor.R;

public class WorkoutEditFragment extends BrireLorFragment
{
    private View rootView;
    private WorkoutEditBinder workoutEditBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Any type other than "standard", including a missing one, gets the advanced layout.
        String type = getArguments().getString("type");
        if ("standard".equals(type))
        {
            rootView = inflater.inflate(R.layout.workout_edit_standard_fragment, container, false);
        }
        else
        {
            rootView = inflater.inflate(R.layout.workout_edit_advanced_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The binder edits this model in place, so the edits are visible to other code that holds
        // it.
        Model model = BackgroundData.get("background_data_workout");
        final BaseWorkoutActivity activity = (BaseWorkoutActivity)getActivity();

        // Date pickers use the activity's fragment manager, while time pickers use this child
        // fragment manager.
        workoutEditBinder = new WorkoutEditBinder(activity, getChildFragmentManager(), model, activity.getResourcesModel(), rootView);
        workoutEditBinder.bind();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Copies the form into the model before the views go away; this relies on
        // onActivityCreated having created the binder.
        readBack();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    public void readBack()
    {
        workoutEditBinder.readBack();
    }

    public static Fragment standard()
    {
        return withType("standard");
    }

    public static Fragment advanced()
    {
        return withType("advanced");
    }

    private static Fragment withType(String type)
    {
        Fragment workoutEditFragment = new WorkoutEditFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        workoutEditFragment.setArguments(args);
        return workoutEditFragment;
    }

}
