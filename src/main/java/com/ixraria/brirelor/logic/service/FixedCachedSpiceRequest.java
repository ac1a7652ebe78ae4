/*
 * Wraps a LoadableModelRequest as a RoboSpice cached request. The cache key and expiry pass
 * straight to the parent, and the hash code is extended beyond the parent's.
 */
package com.ixraria.brirelor.logic.service;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Includes the wrapped request, the cache key and the aggregatable flag in the hash code.
 */
public class FixedCachedSpiceRequest<T> extends CachedSpiceRequest<Model> {

	public FixedCachedSpiceRequest(LoadableModelRequest spiceRequest, String cacheKey,
			long cacheExpiryDuration) {
		super(spiceRequest, cacheKey, cacheExpiryDuration);
	}

	@Override
	public int hashCode() {
		// This starts from the parent's hash and folds in each part with the usual 31 multiplier.
		// A null request or key adds 0, and the aggregatable flag adds 1, so two requests
		// differing only in that flag hash differently.
		int result = super.hashCode();
		SpiceRequest<Model> spiceRequest = getSpiceRequest();
		Object requestCacheKey = getRequestCacheKey();
		result = 31 * result + (spiceRequest != null ? spiceRequest.hashCode() : 0);
		result = 31 * result + (requestCacheKey != null ? requestCacheKey.hashCode() : 0);
		result = 31 * result + (isAggregatable() ? 1 : 0);
		return result;
	}

}
