/*
 * Adapter that draws each set as one row: a one-based set number, the reps, and the weight
 * converted to the user's unit.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

public class SetAdapter extends ArrayAdapter<Model>{

	private int layoutId;
	private final LayoutInflater inflater;

	public SetAdapter(Context context, int layoutId, List<Model> entries) {
		super(context, layoutId, entries);
		this.layoutId =layoutId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SetAdapter(Context context, int layoutId) {
		super(context, layoutId);
		this.layoutId = layoutId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Model set = getItem(position);

		// Each call inflates a fresh row from layoutId.
		convertView = inflater.inflate(layoutId, parent, false);
		assert convertView != null;

		TextView numberText = (TextView)convertView.findViewById(R.id.numberText); 
		TextView repsText = (TextView)convertView.findViewById(R.id.repsText); 
		TextView weightText = (TextView)convertView.findViewById(R.id.weightText); 
		TextView weightUnit = (TextView)convertView.findViewById(R.id.weightUnit);		

		// The number is one-based, so position 0 shows "1".
		numberText.setText((position+1)+"");

		// Missing reps show as 0.
		repsText.setText(set.getInt("reps", 0) + "");

		Float weight = set.getFloat("weight");
		
		if (weight != null) {

			// Converts the stored weight to the user's unit and returns a model with "value" and
			// "unit"; the value is shown with two decimals, e.g. 12.5 becomes "12.50".
			Model model = Utilities.convertUnitForDisplay(getContext(), weight, SettingsActivity.UNIT_WEIGHT);

			weightText.setText(String.format("%.2f", model.getFloat("value")));

			weightUnit.setText(model.getString("unit"));
		}
		else 
		{
			// With no weight, only the unit label from the settings is shown.
			Model model = Utilities.getUnits(getContext());

			weightUnit.setText(model.getString(SettingsActivity.UNIT_WEIGHT));			
		}

		return convertView;
	}
}
