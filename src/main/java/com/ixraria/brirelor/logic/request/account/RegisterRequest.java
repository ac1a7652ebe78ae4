/*
 * Registers a new account, either from username, password, email and culture or from a Facebook
 * GraphUser. Both constructors fill one request model, which is sent without authentication. On
 * success, the chosen username plus the returned token and user id mark the user as logged in
 * through BrireLorService.
 */
package com.ixraria.brirelor.logic.request.account;

import com.facebook.model.GraphUser;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;

public class RegisterRequest extends ModelRequest {

	private Model request = new Model();

	public RegisterRequest(String username, String password, String email, String culture) {
		request.put("username", username);
		request.put("password", password);
		request.put("email", email);
		// The plain sign-up always sends sex as male.
		request.put("sex", "male");
		request.put("culture", culture);
	}

	public RegisterRequest(GraphUser graphUser, String culture, String userName) {
		request.put("username", userName);
		String firstName = graphUser.getFirstName();
		// Empty names are left out; a null name is still put, since only the empty string is
		// checked.
		if (!"".equals(firstName)) {
			request.put("firstname", firstName);
		}
		String lastName = graphUser.getLastName();
		if (!"".equals(lastName)) {
			request.put("lastname", lastName);
		}

		String gender = "";
		Object obj = graphUser.getProperty("gender");
		if (obj != null) {
			gender = obj.toString();
		}
		// Gender falls back to male when the property is missing or empty, so sex is always set.
		if (!"".equals(gender)) {
			request.put("sex", gender);
		} else {
			request.put("sex", "male");
		}

		// Facebook sign-up sends an empty password
		request.put("password", "");

		// Email is sent only when the Facebook profile carries one.
		obj = graphUser.getProperty("email");
		if (obj != null) {
			request.put("email", obj.toString());
		}

		request.put("culture", culture);
		request.put("facebook_id", graphUser.getId());
	}

	@Override
	public String getPath() {
		return "/user/register";
	}

	@Override
	public Model getRequest() {
		return request;
	}

	@Override
    public boolean isAuthenticated() {
        return false;
    }

	@Override
	public void onResult(Model resultModel) throws Exception {
		// The username comes from the request built by either constructor, not from the response.
		BrireLorService.setLoggedIn(request.getString("username"), 
		                             resultModel.getString("token"),
		                             resultModel.getString("user_id"));
	}
}
