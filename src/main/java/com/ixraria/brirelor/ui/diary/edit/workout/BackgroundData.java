/*
 * Keeps Models under fixed string keys in a static, process-wide map, with a disk copy through
 * RecoveryPersister as a fallback. persist stamps the model that is already in the map and writes
 * it under its key, so put must come first. get looks in the map and, on a miss, reads the disk
 * copy, throws it away if it is too old, and otherwise puts it back into the map. Cache errors are
 * printed and swallowed, so callers only see a null model.
 */
package com.ixraria.brirelor.ui.diary.edit.workout;

import com.ixraria.brirelor.BrireLorApplication;
import com.ixraria.brirelor.logic.model.Model;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class BackgroundData {
    /**
     * Age limit in whole hours for a disk copy: one 3 h 59 m old counts as 3 hours and is kept,
     * while one 4 hours old is purged.
     */
    private static final int PERSISTED_TIME_LIMIT_HOURS = 3;

    public static final String BACKGROUND_DATA_RESOURCES = "background_data_resources";
    public static final String BACKGROUND_DATA_CARDIO = "background_data_cardio";
    public static final String BACKGROUND_DATA_WORKOUT = "background_data_workout";
    public static final String BACKGROUND_DATA_SETS = "background_data_sets";
    public static final String MEASURE_NOTATION_DATA = "background_measure_notation";
    public static final String IMAGE_NOTATION_DATA = "background_data_image_notation";
    public static final String BACKGROUND_DATA_FRIENDS = "background_challenge_friends_list";

    /**
     * Lives only as long as the process does, which is why entries can also be written to disk
     * with persist.
     */
    public static Map<String, Model> data = new HashMap<String, Model>();
    public static Model get(String key) {
        if (data.containsKey(key)) {
            return data.get(key);
        } else {
            return getPersisted(key);
        }
    }
    public static void put(String key, Model model) {
        data.put(key, model);
    }

    /**
     * Adds the timestamp to the same Model instance that the map holds, so in-memory readers see
     * that key as well.
     */
    public static void persist(String key) {
        try {
            RecoveryPersister recoveryPersister = new RecoveryPersister(BrireLorApplication.instance);
            Model model = data.get(key);
            model.put("persistedTimeStamp", DateTime.now().toString());
            recoveryPersister.saveDataToCacheAndReturnData(model, key);
        } catch (CacheCreationException e) {
            e.printStackTrace();
        } catch (CacheSavingException e) {
            e.printStackTrace();
        }
    }

    public static void purge(String key) {
        try {
            RecoveryPersister recoveryPersister = new RecoveryPersister(BrireLorApplication.instance);
            recoveryPersister.removeDataFromCache(key);
        } catch (CacheCreationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is cached, when the copy is too old, or when the cache cannot be
     * opened; a fresh copy is put into the map so later gets skip the disk.
     */
    public static Model getPersisted(String key) {
        Model model = null;
        try {
            RecoveryPersister recoveryPersister = new RecoveryPersister(BrireLorApplication.instance);
            model = recoveryPersister.getModel(key);
            if (model != null) {
                DateTime stamp = DateTime.parse(model.getString("persistedTimeStamp"));
                // PeriodType.hours counts only whole hours between the stamp and now, dropping the
                // minutes.
                Period interval = new Period(stamp, DateTime.now(), PeriodType.hours());

                if (interval.getHours() > PERSISTED_TIME_LIMIT_HOURS) {
                    // A stale copy is deleted from disk as well as ignored, so later reads no
                    // longer find it.
                    purge(key);
                    model = null;
                } else {
                    put(key, model);
                }
            }
        } catch (CacheCreationException e) {
            e.printStackTrace();
        }
        return model;
    }
}
