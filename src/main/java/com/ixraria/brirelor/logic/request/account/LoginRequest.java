/*
 * Exchanges login credentials for a token without prior authentication. It then records the
 * logged-in user in BrireLorService, using the username from the request and the token and user id
 * from the response.
 */
package com.ixraria.brirelor.logic.request.account;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

public class LoginRequest extends ModelRequest {

	private Model _request;

	public LoginRequest(Model request) {
		_request = request;
		// Zero retries, so a failed login is not sent again.
		setRetryPolicy( new DefaultRetryPolicy(0, 1000, 2.0f));
	}

	@Override
    public boolean isAuthenticated() {
        return false;
    }
	
	@Override
	public String getPath() {
		return "/auth/requiretoken";
	}

	@Override
	public Model getRequest() {
		return _request;
	}

	@Override
	public void onResult(Model resultModel) throws Exception {
		// The caller's request model must contain username, because it is not read from the
		// response.
		BrireLorService.setLoggedIn(_request.getString("username"), 
		                             resultModel.getString("token"), 
		                             resultModel.getString("user_id"));
	}
}
