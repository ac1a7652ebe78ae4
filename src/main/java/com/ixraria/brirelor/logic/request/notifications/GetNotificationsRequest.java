/*
 * Describes a fetch of the notification list, optionally continuing after a given last id. The
 * no-argument constructor requests the list without any parameters.
 */
package com.ixraria.brirelor.logic.request.notifications;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetNotificationsRequest extends LoadableModelRequest {

	private String last_id;

	public GetNotificationsRequest(String last_id) {
		this.last_id = last_id;
	}

	public GetNotificationsRequest() {
		this.last_id = null;
	}

	@Override public String getPath() {
		return "/notification/getList";
	}

	@Override public Model getRequest() {

		// Without a last id this returns null rather than an empty Model, so no parameter model is
		// sent.
		return last_id != null ? Model.of("last_id", last_id) : null;
	}

	@Override public long getExpire() {
		// Every instance overrides the inherited expiry with -1.
		return -1;
	}

	@Override public void onResult(Model result) throws Exception {

	}
}
