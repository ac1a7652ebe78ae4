/*
 * Describes a fetch of the private-message conversation with one user: a fixed path plus a
 * parameter model holding the user id and a start value, with nothing done on the result.
 */
package com.ixraria.brirelor.logic.request.messaging;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetConversation extends LoadableModelRequest {

	private int userId;
	private int start;

	public GetConversation(int userId, int start) {
		this.userId = userId;
		this.start = start;
	}

	@Override
	public String getPath() {
		return "/privatemessages/getConversation";
	}

	@Override
	public Model getRequest() {
		Model m = new Model();
		m.put("user_id", userId);
		m.put("start", start);
		return m;
	}

	@Override
	public void onResult(Model result) throws Exception {

	}
}
