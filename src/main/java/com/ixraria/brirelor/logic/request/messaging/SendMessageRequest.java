/*
 * Describes sending a private message. The constructor captures the recipient id, subject and
 * text, and getRequest packs all three into the parameter model for the send path; onResult does
 * nothing with the reply.
 */
package com.ixraria.brirelor.logic.request.messaging;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class SendMessageRequest extends LoadableModelRequest {

	private final String subject;
	private final String message;
	private int userId;

	public SendMessageRequest(int userId, String subject, String message) {
		this.subject = subject;
		this.message = message;
		this.userId  = userId;
	}

	@Override
	public String getPath() {
		return "/privatemessages/send";
	}

	@Override
	public Model getRequest() {
		Model m = new Model();
		m.put("user_id", userId);
		m.put("subject", subject);
		m.put("message", message);
		return m;
	}

	@Override
	public void onResult(Model result) throws Exception {

	}
}
