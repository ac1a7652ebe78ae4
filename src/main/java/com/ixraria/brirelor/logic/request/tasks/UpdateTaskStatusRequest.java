/*
 * Describes a task status update that names the task in one of two ways. The constructor used
 * decides which way.
 */
package com.ixraria.brirelor.logic.request.tasks;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class UpdateTaskStatusRequest extends ModelRequest {

	private int diaryschemeId, dayId;
	private String status;
	private String date;
	/**
	 * This stays null after the four-argument constructor, and getRequest uses that null to pick
	 * the parameter form.
	 */
	private String id = null;

	public UpdateTaskStatusRequest(String status, int diaryschemeId, int dayId, String date) {

		this.status = status;
		this.diaryschemeId = diaryschemeId;
		this.dayId = dayId;
		this.date = date;
	}

	public UpdateTaskStatusRequest(String id, String status) {
		this.id = id;
		this.status = status;
	}

	@Override
	public String getPath() {
		return "/diary/updateTaskStatus";
	}

	@Override
	public Model getRequest() {
		// With an id, only notation_id and status are sent. Otherwise the task is located by
		// diaryscheme id, day id and date, and status is sent with them.
		return id != null ? Model.of("notation_id", id, "status", status)
				: Model.of("diaryscheme_id", diaryschemeId, "day_id", dayId, "date", date, "status",
						status);
	}

	@Override
	public void onResult(Model result) throws Exception {

	}
}
