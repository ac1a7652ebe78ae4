/*
 * Describes a fetch of stream items after a given last id, ignoring the result.
 */
package com.ixraria.brirelor.logic.request.stream;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetStreamItemsRequest extends LoadableModelRequest {

	private String last_id;

	public GetStreamItemsRequest(String last_id) {
		this.last_id = last_id;
	}

	@Override public String getPath() {
		return "/stream/getItems";
	}

	@Override
	public Model getRequest() {
		// Unlike the notification list request, this passes last_id to Model.of even when it is
		// null.
		return Model.of("last_id", last_id);
	}

	@Override public void onResult(Model result) throws Exception {

	}
}
