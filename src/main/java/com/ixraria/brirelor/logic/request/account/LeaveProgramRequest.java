/*
 * Leaves a coach program by sending DELETE to /v2/coach/ followed by the given id. It sends no
 * request model and does nothing with the result.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class LeaveProgramRequest extends ModelRequest {

	private String id;

	public LeaveProgramRequest(String id) {
		this.id = id;
	}

	@Override
	public String getPath() {
		return "/v2/coach/" + id;
	}

	@Override
	protected HTTP_METHOD getMethod() {
		return HTTP_METHOD.DELETE;
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}

	@Override
	public Model getRequest() {
		return null;
	}

}
