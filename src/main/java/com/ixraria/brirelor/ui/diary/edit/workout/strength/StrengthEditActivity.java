/*
 * Strength-workout edit screen that clears the shared workout and resources data on cancel and
 * adds a "delete_all_strength_exercises" flag to the model it returns.
 */
package com.ixraria.brirelor.ui.diary.edit.workout.strength;

import android.os.Bundle;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.diary.edit.workout.WorkoutEditActivity;

public class StrengthEditActivity extends WorkoutEditActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onCancel() {
		BackgroundData.purge("background_data_workout");
		BackgroundData.purge("background_data_resources");
	}
	
	@Override
	protected Model getCurrentModel() {
		
		// A null model from the parent is returned unchanged.
		Model model = super.getCurrentModel();
		
		if (model != null) {
			
			model.put("delete_all_strength_exercises", "true");
		}
		
		return model;
	}
}
