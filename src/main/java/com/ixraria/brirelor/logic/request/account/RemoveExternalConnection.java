package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class RemoveExternalConnection extends ModelRequest {

	private String name;

	/**
	 * connection is the name of the external connection to remove, sent as "connection".
	 */
	public RemoveExternalConnection(String connection) {
		name = connection;
	}

	@Override
	public String getPath() {
		return "/user/removeExternalConnection";
	}

	@Override
	public Model getRequest() {
		// A new body is built on each call.
		Model result = new Model();
		result.put("connection", name);
		return result;
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}

}
