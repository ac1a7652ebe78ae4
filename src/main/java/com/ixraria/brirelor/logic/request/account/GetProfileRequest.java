/*
 * Loads a user profile, for the current user or for a given user id. Once the response arrives, it
 * rewrites stream items in place so that callers see image notations with the plain image type.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetProfileRequest extends LoadableModelRequest {

	private Model _request = null;
	
	public GetProfileRequest() {
	}
	
	/**
	 * With this constructor the request carries user_id; the no-argument constructor leaves
	 * _request null, so getRequest returns null.
	 */
	public GetProfileRequest(String user_id) {
		_request = Model.of("user_id", user_id);
	}
	
	@Override
	public String getPath() {
		return "/user/getProfile";
	}

	@Override
	public Model getRequest() {
		return _request;
	}


	@Override
	public void onResult(Model resultModel) throws Exception {
		Model stream_items = resultModel.getModel("stream_items");
		// A response without stream_items is left as it is; matching items are changed inside
		// resultModel itself.
		if(stream_items != null) {
			// Image notations are shown as plain images
			for(Model item : stream_items.getModelList("items")) {
				String type = item.getString("type");
				if("image_notation".equals(type))
					item.put("type", "image");
			}
		}
	}

}
