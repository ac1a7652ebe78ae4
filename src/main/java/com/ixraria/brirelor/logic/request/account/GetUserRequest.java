/*
 * Requests user data from /user/get, building the request model only from whichever of the user id
 * and the push key were given.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetUserRequest extends LoadableModelRequest {

	private String _userId = null;
	private String _gcmKey = null;

	public GetUserRequest(String gcm_key, String userId) {
		_gcmKey = gcm_key;
		_userId = userId;
	}
	
	@Override
	public String getPath() {
		return "/user/get";
	}

	@Override
	public Model getRequest() {
		// The model stays null when both values are null; otherwise it holds only the non-null
		// keys, e.g. only gcm_key when userId is null.
		Model request = null;
		if (_userId != null) {
			request = new Model();
			request.put("user_id", _userId);
		}
		if (_gcmKey != null) {
			if (request == null)
				request = new Model();
			request.put("gcm_key", _gcmKey);
		}
		return request;
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}

}
