/*
 * Sends a caller-built preferences model unchanged to /user/updatePreferences. getRequest returns
 * the caller's own instance, so changes made to it before sending appear in what is sent.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class UpdatePreferencesRequest extends ModelRequest {

	Model requestModel;

	public UpdatePreferencesRequest(Model _requestModel) {
		this.requestModel = _requestModel;
	}

	@Override
	public String getPath() {
		return "/user/updatePreferences";
	}

	@Override
	public Model getRequest() {
		return requestModel;
	}

	@Override
	public void onResult(Model resultModel) throws Exception {

	}

}
