/*
 * Sends an email address to /user/requestNewPassword without authentication to ask for a new
 * password, and ignores the response.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;

public class RequestNewPasswordRequest extends ModelRequest {

	 String email;
	
	public RequestNewPasswordRequest(String _email) {
		email = _email;
	}
	
	@Override
    public boolean isAuthenticated() {
        return false;
    }
	
	@Override
	public String getPath() {
		return "/user/requestNewPassword";
	}

	@Override
	public Model getRequest() {
		// The model is built fresh on each call from the stored email.
		return Model.of("email", email);
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
	}

}
