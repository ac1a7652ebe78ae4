/*
 * Request type whose path, parameter model and result handling are all empty: both getters return
 * null and onResult does nothing.
 */
package com.ixraria.brirelor.logic.request.stream;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetItemCommentsAndPepps extends LoadableModelRequest {

	@Override public String getPath() {
		return null;
	}

	@Override public Model getRequest() {
		return null;
	}

	@Override public void onResult(Model result) throws Exception {

	}
}
