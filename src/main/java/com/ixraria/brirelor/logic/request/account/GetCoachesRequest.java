/*
 * Fetches the coach list with a GET on /v2/coach. It sends no request model, since getRequest
 * returns null, and onResult leaves the response untouched.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetCoachesRequest extends LoadableModelRequest {

	@Override
	public String getPath() {
		return "/v2/coach";
	}

	@Override
	protected HTTP_METHOD getMethod() {
		return HTTP_METHOD.GET;
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}

	@Override
	public Model getRequest() {
		return null;
	}
}
