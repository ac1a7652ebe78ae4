/*
 * Reads a cached Model back from the ModelPersister cache file stored under a given key.
 */
package com.ixraria.brirelor.ui.diary.edit.workout;

import android.app.Application;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.service.ModelPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;

import java.io.File;

class RecoveryPersister extends ModelPersister {
    public RecoveryPersister(Application application) throws CacheCreationException {
        super(application);
    }

    public Model getModel(String key) {
        Model model = null;

        // A loading failure is printed and yields null, so callers must handle a missing model.
        try {
            File file = getCacheFile(key);
            model = readCacheDataFromFile(file);
        } catch (CacheLoadingException e) {
            e.printStackTrace();
        }

        return model;
    }

}
