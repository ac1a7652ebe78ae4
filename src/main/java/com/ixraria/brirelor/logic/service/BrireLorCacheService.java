package com.ixraria.brirelor.logic.service;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

/**
 * Second service, used only to read the cache (BrireLorManager.getFromCache). It reads the same
 * store as BrireLorService, which cannot be created twice.
 */
public class BrireLorCacheService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        return BrireLorService.createCM(application);
    }
}
