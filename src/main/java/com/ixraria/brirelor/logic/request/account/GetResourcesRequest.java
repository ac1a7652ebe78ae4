/*
 * Loads the user's resources and enriches the response in place. It builds an index of every
 * strength exercise keyed by id, stores it under strength_exercises_map, and then uses that index
 * to tag each template exercise with its group name. The index has to be complete before the
 * template loop reads it.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

import java.util.List;

public class GetResourcesRequest extends LoadableModelRequest {

	@Override
	public String getPath() {
		return "/user/getResources";
	}

	@Override
	public Model getRequest() {
		return null;
	}
	
	@Override
	public void onResult(Model resultModel) throws Exception {
		Model strengthExerciseMap = new Model();
		Model exercises = resultModel.getModel("strength_exercises");
		// Each key of strength_exercises is a group name whose value is a list of exercises. For
		// example, key upper holding exercise id 7 gives index entry 7 with group_raw_name upper.
		for (String group_raw_name : exercises.keySet()) {
			List<Model> exerciseList = exercises.getModelList(group_raw_name);
			for (Model exercise : exerciseList) {
				exercise.put("group_raw_name", group_raw_name);
				strengthExerciseMap.put(exercise.getString("id"), exercise);
			}
		}
		resultModel.put("strength_exercises_map", strengthExerciseMap);
		// Copy each exercise's group name into the template exercises
		for (Model templateModel : resultModel.getModelList("templates")) {
			List<Model> exerciseList = templateModel.getModelList("strength_exercises");
			for (Model exercise : exerciseList) {
				// Template exercises refer to catalogue entries through exercise_id, not id.
				String id = exercise.getString("exercise_id");
				exercise.put(
						"group_raw_name",
						strengthExerciseMap.getModel(id).getString("group_raw_name"));
			}
		}
	}
}
