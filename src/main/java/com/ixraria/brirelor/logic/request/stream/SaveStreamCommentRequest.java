/*
 * Describes saving a comment on a stream item. Unlike the fetch requests, it extends ModelRequest
 * rather than LoadableModelRequest, and it sends the item id together with the comment text.
 */
package com.ixraria.brirelor.logic.request.stream;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SaveStreamCommentRequest extends ModelRequest {

	private final String commentString;
	private final String id;

	public SaveStreamCommentRequest(String comment, String id) {
		this.commentString = comment;
		this.id = id;
	}

	@Override public String getPath() {
		return "/stream/saveComment";
	}

	@Override public Model getRequest() {
		return Model.of("streamitem_id", id, "comment", commentString);
	}

	@Override public void onResult(Model result) throws Exception {

	}
}
