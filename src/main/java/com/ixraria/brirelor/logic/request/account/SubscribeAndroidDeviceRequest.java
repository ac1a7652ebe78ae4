/*
 * Registers the device's push key with the server, along with whether notifications are enabled.
 * The flag is boxed into the request model as a Boolean, and the response is ignored.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class SubscribeAndroidDeviceRequest extends ModelRequest {

	private final boolean notificationsEnabled;
	/**
	 * Starts empty, but the constructor always overwrites it with the value passed in.
	 */
	String gcmKey = "";

	public SubscribeAndroidDeviceRequest(String gcmKey, boolean notificationsEnabled) {
		this.gcmKey = gcmKey;
		this.notificationsEnabled = notificationsEnabled;
	}

	@Override
	public String getPath() {
		return "/user/subscribeAndroidDevice";
	}

	@Override
	public Model getRequest() {
		return Model.of("gcm_key", gcmKey, "notifications", Boolean.valueOf(notificationsEnabled));
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}
}
