/*
 * Describes a fetch of the private-message inbox, sending only a start value and ignoring the
 * result.
 */
package com.ixraria.brirelor.logic.request.messaging;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

public class GetInboxRequest extends LoadableModelRequest {

    private int page;

    public GetInboxRequest(int page) {
        this.page = page;
    }

    @Override
    public String getPath() {
        return "/privatemessages/getInbox";
    }

    @Override
    public Model getRequest() {
        Model m = new Model();
        // The constructor's page number is sent unchanged under the key start, with no conversion
        // to an offset.
        m.put("start", page);
        return m;
    }

    @Override
    public void onResult(Model result) throws Exception {

    }
}
