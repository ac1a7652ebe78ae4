/*
 * Describes a fetch of the training summary. It sends no parameter model, since getRequest returns
 * null, and does nothing with the result.
 */
package com.ixraria.brirelor.logic.request.statistics;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetTrainingSummaryRequest extends LoadableModelRequest {

	@Override public String getPath() {
		return "/statistics/getTrainingSummary";
	}

	@Override public Model getRequest() {
		return null;
	}

	@Override public void onResult(Model result) throws Exception {

	}
}
