/*
 * Describes a fetch of one stream item. It sends the constructor's id under the key streamitem_id
 * and ignores the result.
 */
package com.ixraria.brirelor.logic.request.stream;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetStreamItemRequest extends LoadableModelRequest {

	private String id;

	public GetStreamItemRequest(String id) {
		this.id = id;
	}

	@Override public String getPath() {
		return "/stream/getItem";
	}

	@Override public Model getRequest() {
		return Model.of("streamitem_id", id);
	}

	@Override public void onResult(Model result) throws Exception {

	}
}
