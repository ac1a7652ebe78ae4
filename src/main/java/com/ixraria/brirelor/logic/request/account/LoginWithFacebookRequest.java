/*
 * Logs in without prior authentication by sending only the Facebook id. On success it stores the
 * username, token and user id, all read from the response, as the logged-in user in
 * BrireLorService.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;

public class LoginWithFacebookRequest extends ModelRequest {
	private String id;

	public LoginWithFacebookRequest(String id) {
		this.id = id;
	}

	@Override
    public boolean isAuthenticated() {
        return false;
    }
    
	@Override
	public String getPath() {
		return "/auth/loginWithFacebook";
	}

	@Override
	public Model getRequest() {
		return Model.of("facebook_id", id);
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
		// The username comes from the response here because the request holds only facebook_id.
		BrireLorService.setLoggedIn(resultModel.getString("username"), 
				                     resultModel.getString("token"), 
				                     resultModel.getString("user_id"));
	}

}
