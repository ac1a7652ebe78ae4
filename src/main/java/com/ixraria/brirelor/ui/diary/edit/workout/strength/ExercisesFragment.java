/*
 * Shows the strength exercises of a workout and lets the user add, duplicate, delete and edit
 * them. The workout model is read from BackgroundData under "background_data_workout", and its
 * "workout_order" and "strength_exercises" lists are changed in place. setupUI redraws the whole
 * list after every change. Entries travel to and from SetRepDurationEditDialog under the
 * "background_data_sets" key, and the resources loaded here are stored under
 * "background_data_resources" for that dialog to read.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise.StrengthEditMuscleGroupListActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.streamlist.WorkoutHandler;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.Iterator;
import java.util.List;

public class ExercisesFragment extends BrireLorFragment {


	/**
	 * Request code for the exercise picker; onActivityResult handles only this code.
	 */
	public final static int SELECT_EXERCISE_CALLBACK_ID = 1;

	private ScrollView scrollView;
	private LinearLayout exerciseLayout;
	private LayoutInflater inflater;
	/**
	 * Exercise descriptions (id, name, group, video) that the rows are looked up in by id.
	 */
	private List<Model> exercises;
	/**
	 * One entry per row, each with "type" and a nested "data" model holding weight, reps or
	 * duration, and exercise_id.
	 */
	private List<Model> orders;
	private Model model;



	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.strength_edit_exercise_list_activity, container, false);

		this.scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		this.exerciseLayout = (LinearLayout) view.findViewById(R.id.exercises);

		View addExercise = view.findViewById(R.id.add_exercise_button);

		// Without a workout model nothing can be shown, so the host activity is closed and the
		// empty view is returned.
		model = BackgroundData.get("background_data_workout");
		if (model == null) {
			Crashlytics.log("model was null in ExercisesFragment:onCreateView");
			getActivity().finish();
			return view;
		}

		// The result is only stored for the dialog to use later, and a failure is ignored.
		getBrireLorManager().execute(new GetResourcesRequest(), new ModelListener() {

			@Override
			public void onRequestSuccess(Model resources) {
				BackgroundData.put("background_data_resources", resources);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {}
		});


		orders = model.getModelList("workout_order");

		exercises = model.getModelList("strength_exercises");


		addExercise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent myIntent = new Intent(getActivity(), StrengthEditMuscleGroupListActivity.class);
				startActivityForResult(myIntent, SELECT_EXERCISE_CALLBACK_ID);				
			}
		});



		setupUI();

		return view;
	}


	private void setupUI() {

		// A unit saved on the workout takes priority; otherwise the user's weight unit setting is
		// used.
		String unit = model.getString("weight_unit");

		if (unit == null) {

			Model units = Utilities.getUnits(getActivity());

			unit = units.getString(SettingsActivity.UNIT_WEIGHT);		
		}

		// Each callback below changes orders and then calls setupUI again, so the layout always
		// matches the list.
		WorkoutHandler.addStrengthExercises(getContext(), inflater, exercises, orders, exerciseLayout, unit, true, new WorkoutHandler.ExercisesClickListener() {

			@Override
			public void onDuplicate(final Model orderModel) {
				// Builds new models and copies the six data fields into them, so the copy does not
				// share a nested data model with the original.
				final Model copy = new Model();

				final Model data = orderModel.getModel("data");

				copy.put("type", "exercise");

				final Model nestedData = new Model();

				nestedData.put("weight", data.getString("weight"));
				nestedData.put("duration", data.getInt("duration"));
				nestedData.put("reps", data.getInt("reps"));
				nestedData.put("exercise_id", data.getString("exercise_id"));
				nestedData.put("comment", data.getString("comment"));
				nestedData.put("execution_type", data.getString("execution_type"));

				copy.put("data", nestedData);

				// Appended at the end, so the view scrolls to the bottom where the copy will
				// appear.
				orders.add(copy);

				Toast.makeText(getActivity(), R.string.Exercise_copied, Toast.LENGTH_SHORT).show();

				scrollView.fullScroll(View.FOCUS_DOWN);

				setupUI();
			}


			@Override
			public void onDelete(int index) {

				WorkoutHandler.removeOrderByIndex(index, orders);
				setupUI();

			}

			@Override
			public void onClick(int index) {

				Model order = WorkoutHandler.getOrderByIndex(index, orders);

				// The dialog edits this entry's "data" model in place, so the list is redrawn on
				// dismiss whatever the outcome.
				BackgroundData.put("background_data_sets", order);

				SetRepDurationEditDialog entryFragment = new SetRepDurationEditDialog();

				entryFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						setupUI();
					}
				});				
				entryFragment.show(getActivity().getFragmentManager(), "setdialog");
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			case SELECT_EXERCISE_CALLBACK_ID:

				// The picked exercise model serves as the dialog's entry and, once confirmed, is
				// turned into a new row.
				Model selectedExercise = (Model) data.getSerializableExtra("selected_exercise");
				assert selectedExercise != null;
				BackgroundData.put("background_data_sets", selectedExercise);

				SetRepDurationEditDialog entryFragment = new SetRepDurationEditDialog();

				entryFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

						// Cancel or back in the dialog sets this key to null, and then nothing is
						// added.
						Model exercise = BackgroundData.get("background_data_sets");

						if (exercise != null) {

							Model order = Model.of("type", "exercise");
							
							// The dialog has written the values into this nested model, and
							// exercise_id is copied in so the row can find its exercise.
							final Model data = selectedExercise.getModel("data");
							data.put("exercise_id", selectedExercise.getInt("exercise_id"));
							order.put("data", data);

							// if list is empty add one
							if (exercises.isEmpty()) {
								addExercise(exercises, selectedExercise);
							}

							// Adds the exercise description only if no entry has the same id.
							// Example: ids 3 and 5 with 7 picked; 3 and 5 do not match, the last
							// item is reached, so 7 is added.
							Iterator<Model> iterator = exercises.iterator();

							while (iterator.hasNext()) {

								Model ex = iterator.next();

								// has exercise in list
								if (data.getInt("exercise_id").equals(ex.getInt("id"))) {
									break;
								} 
								// or add it
								else if (!iterator.hasNext()) {

									addExercise(exercises, selectedExercise);
									break;
								}
							}

							orders.add(order);
							setupUI();
						}
					}
				});				

				entryFragment.show(getActivity().getFragmentManager(), "setdialog");

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds an exercise description from the picker's flat fields, with the group fields moved
	 * into a nested "group" model.
	 */
	private void addExercise(List<Model> exercises, Model selectedExercise) {
		final Model exercise = new Model();
		exercise.put("id", selectedExercise.getInt("exercise_id"));
		exercise.put("name", selectedExercise.getString("name"));

		final Model group = Model.of("name", selectedExercise.getString("group_name"), "raw_name", selectedExercise.getString("group_raw_name"), "id",selectedExercise.getInt("group_id") );
		exercise.put("group", group);
		exercise.put("video", selectedExercise.getModel("video"));
		exercises.add(exercise);		
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}



	@Override
	public void onResume() {
		super.onResume();
	}
}
