package com.ixraria.brirelor.logic.request;

import com.ixraria.brirelor.logic.model.Model;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Listener for requests that return a Model. onRequestSuccess may get null (nothing cached, or a
 * write queued offline).
 */
public interface ModelListener extends RequestListener<Model> {
}
