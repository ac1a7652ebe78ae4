/*
 * Sends a desired username to /user/suggestUsername and does no processing of the response model.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SuggestedUserNameRequest extends ModelRequest {

	private String username;

	public SuggestedUserNameRequest(String _username) {
		this.username = _username;
	}

	@Override
	public String getPath() {
		return "/user/suggestUsername";
	}

	@Override
	public Model getRequest() {
		// A new single-entry model is built on each call.
		return Model.of("username", username);
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}
}
