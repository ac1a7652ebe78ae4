/*
 * Describes a fetch of the unread-notification count that sends no parameters, with its expiry set
 * once in the constructor.
 */
package com.ixraria.brirelor.logic.request.notifications;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetNumberOfUnreadNotificationsRequest extends LoadableModelRequest {

	public GetNumberOfUnreadNotificationsRequest() {
		super();
		// 60 * 1000L gives 60000, computed as a long.
		setExpire(60 * 1000L);
	}

	@Override
	public String getPath() {
		return "/notification/getNumberOfUnreadNotifications";
	}

	@Override
	public Model getRequest() {
		return null;
	}

	@Override
	public void onResult(Model result) throws Exception {}
}
