package com.ixraria.brirelor.logic;

import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.ModelRequest;

/**
 * A request together with the listener that gets its result.
 */
public class RequestAndListen {
    private final ModelRequest request;
    private ModelListener listener;

    public RequestAndListen(ModelRequest request, ModelListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public ModelRequest getRequest() {
        return request;
    }

    public ModelListener getListener() {
        return listener;
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    /**
     * True when the request can be cached, i.e. it is a LoadableModelRequest.
     */
    public boolean isLoadable() {
        return request instanceof LoadableModelRequest;
    }
}
