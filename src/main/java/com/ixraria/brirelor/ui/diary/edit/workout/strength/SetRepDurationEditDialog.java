/*
 * Dialog for entering reps or seconds and a weight for one exercise entry, read from
 * BackgroundData under "background_data_sets". It edits that entry's nested "data" model in place.
 * Below the fields it lists the sets from the last workout with the same exercise, and that
 * history is taken from the resources under "background_data_resources". The caller learns the
 * outcome through the dismiss listener: on cancel the shared key is set to null, and on OK it
 * still holds the entry.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.FlowLayout;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

public class SetRepDurationEditDialog extends DialogFragment {

	private EditText valueEditText;

	private RadioButton timeRadioButton;

	private RadioButton repsRadioButton;

	private TextView valueTextView;

	private FlowLayout historyLayout;

	private EditText weightEditText;

	/**
	 * Last-workout model for each exercise id, built from the resources; a value may be null.
	 */
	private Model lastExercises;

	private TextView lastPassText;

	private DialogInterface.OnDismissListener onDismissListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		
		final Model order = BackgroundData.get("background_data_sets");
		
		final Model resources = BackgroundData.get("background_data_resources");
		
		final LayoutInflater inflater = getActivity().getLayoutInflater();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = inflater.inflate(R.layout.strength_edit_exercise_set_dialog, null, false);

		valueEditText = (EditText) view.findViewById(R.id.valueEditText);
		weightEditText = (EditText) view.findViewById(R.id.weightEditText);
		valueTextView = (TextView) view.findViewById(R.id.valueTextView);
		timeRadioButton = (RadioButton) view.findViewById(R.id.timeRdrBtn);
		repsRadioButton = (RadioButton) view.findViewById(R.id.repsRdrBtn);
		historyLayout = (FlowLayout) view.findViewById(R.id.historyLayout);
		lastPassText = (TextView) view.findViewById(R.id.lastPassText);

		timeRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				enableTime(isChecked);

			}
		});

		TextView weightUnit = (TextView) view.findViewById(R.id.weightUnit);		

		Model units = Utilities.getUnits(getActivity());

		weightUnit.setText(units.getString(SettingsActivity.UNIT_WEIGHT));	

		// read existing
		Model data = order.getModel("data");

		// add one
		if (data == null) {

			data = new Model();

			order.put("data", data);
		}

		final String executionType = data.getString("execution_type");

		weightEditText.setText(data.getString("weight"));

		boolean timeBased = "time".equals(executionType);

		if (timeBased) {
			valueEditText.setText(data.getString("duration"));
		} else if ("reps".equals(executionType)) {
			valueEditText.setText(data.getString("reps"));
		}

		// Setup last_workout exercises

		lastExercises = new Model();

		Model strengthExercises = resources.getModel("strength_exercises");

		// The resources group exercises under several keys, and all of them are flattened into one
		// map keyed by id.
		for (String key : strengthExercises.keySet()) {

			List<Model> exercises = strengthExercises.getModelList(key);

			for (Model exercise : exercises) {

				String id = exercise.getString("id");

				Model lastWorkout = exercise.getModel("last_workout");

				lastExercises.put(id, lastWorkout);	

			}
		}

		enableTime(timeBased);

		historyLayout.removeAllViews();

		// A freshly picked exercise carries exercise_id at the top level, while an existing entry
		// carries it inside data.
		String exerciseId = order.getString("exercise_id");

		if (exerciseId == null) {

			exerciseId = data.getString("exercise_id");
		}

		addHistory(exerciseId);

		// The keyboard's next or done action saves, but the dialog closes only when the input is
		// valid.
		weightEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					boolean valid = updateOrder(order.getModel("data"));
					if (valid) {
						dismiss();
						return true;
					}
				}
				return false;
			}
		});

		builder.setView(view);        	

		// The real listener is attached after show(), because getButton returns the button only
		// once the dialog is shown. Replacing the listener also stops the dialog from closing on
		// invalid input.
		builder.setPositiveButton(R.string.OK, null);

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Null signals to the dismiss listener that nothing should be kept.
				BackgroundData.put("background_data_sets", null);
			}
		});

		final AlertDialog dialog = builder.create();

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean valid = updateOrder(order.getModel("data"));
				if (valid) {
					dismiss();
				}
			}
		});

		return dialog;
	}

	private void addHistory(String exerciseId) {

		// Shows nothing when the id is unknown; an id that is known but has a null last workout
		// hides the label.
		if ((exerciseId == null) || (!lastExercises.containsKey(exerciseId))) {
			
			return;
		}

		final Model lastExercise = lastExercises.getModel(exerciseId);

		lastPassText.setVisibility(View.VISIBLE);

		if (lastExercise == null) {

			lastPassText.setVisibility(View.GONE);
		} else {

			lastPassText.setText(getString(R.string.Last_workout) + " " + "("+lastExercise.getString("date")+") ");		

			int i = 0;

			List<Model> sets = lastExercise.getModelList("sets");

			for (final Model set : sets) {

				LayoutInflater inflater = getActivity().getLayoutInflater();

				View view = inflater.inflate(R.layout.strength_edit_history_set, historyLayout, false);

				TextView textView = ((TextView)view.findViewById(R.id.repsText));

				final String weight = set.getString("weight");

				final String reps = set.getString("reps");

				textView.setText(reps + " x "+weight+" "+ Utilities.getUnits(getActivity()).getString(SettingsActivity.UNIT_WEIGHT));

				view.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						valueEditText.setText(reps);
						weightEditText.setText(weight);		
					}
				});

				historyLayout.addView(view);

				// show at most ten sets
				if (++i > 9) {
					break;
				}
			}				
		}

	}

	private void enableTime(boolean enableTime) {

		timeRadioButton.setChecked(enableTime);

		repsRadioButton.setChecked(!enableTime);

		valueTextView.setText(( enableTime ? getString(R.string.Seconds) : getString(R.string.Repetitions)));	
	}

	/**
	 * Writes the type, weight and value into data and returns false when no value is entered. An
	 * empty weight field is stored as 0. A value of "" or "0" shows a toast and leaves duration
	 * and reps unchanged.
	 */
	private boolean updateOrder(Model data) {

		boolean valid = true;

		data.put("execution_type", ( timeRadioButton.isChecked() ? "time" : "reps"));

		data.put("weight", 0);

		final String weightStr = weightEditText.getText().toString();

		if (!"".equals(weightStr)) {
			data.put("weight", weightStr);
		}

		final Editable valueStr = valueEditText.getText();

		if ("".equals(valueStr.toString()) || "0".equals(valueStr.toString())) {

			valid = false;

			Toast.makeText(getActivity(), getString(R.string.Enter_time_or_repetitions), Toast.LENGTH_SHORT).show();
		} else {

			final String executionType = data.getString("execution_type");

			if ("time".equals(executionType)) {

				data.put("duration", Integer.valueOf(valueStr.toString()));
			} 
			else if ("reps".equals(executionType)) {

				data.put("reps", Integer.valueOf(valueStr.toString()));
			}

		}

		return valid;
	}

	@Override
	public void show(FragmentManager fragmentManager, String name) {

		super.show(fragmentManager, name);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {

		this.onDismissListener  = onDismissListener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);

		// Back and touch-outside cancel here, and also clear the entry so the caller adds nothing.
		BackgroundData.put("background_data_sets", null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);

		if (onDismissListener != null) {

			// Runs after both cancel and OK; the caller tells them apart by whether
			// "background_data_sets" is null.
			onDismissListener.onDismiss(dialog);
		}
	}
}
