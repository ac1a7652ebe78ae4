package com.ixraria.brirelor.ui.util;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

/**
 * Turns a listener for a single Model into a list listener. Subclasses choose which list getList
 * takes from the model, and failures pass through unchanged.
 */
public abstract class ForwardListListener implements ModelListener {
    RequestListener<List<Model>> listener;

    public ForwardListListener(RequestListener<List<Model>> listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestSuccess(Model result) {
        // getList runs on every success, and its result goes to the wrapped listener as is.
        listener.onRequestSuccess(getList(result));
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        listener.onRequestFailure(e);
    }

    /**
     * Allow subclasses to extract the list that we want to parse from the model passed.
     * @param model the current model returned.
     * @return the list to be returned as a request result.
     */
    protected abstract List<Model> getList(Model model);
}
