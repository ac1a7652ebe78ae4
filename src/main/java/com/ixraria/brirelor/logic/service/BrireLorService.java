/*
 * Runs as the RoboSpice SpiceService behind BrireLorManager and stores Model results through
 * ModelPersister. Only one instance may exist at a time: the constructor stores itself in instance
 * and throws if one is already set, and onDestroy clears it. onCreate starts its own
 * BrireLorManager with the service as context, which fills the static preferences, and then starts
 * offline sync. The static setLoggedIn and getGlobal read preferences, so a manager must have been
 * started before they are called.
 */
package com.ixraria.brirelor.logic.service;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Set;

public class BrireLorService extends SpiceService {
    public static final String SHOW_BANNERS = "SHOW_BANNERS";
    public static SharedPreferences preferences;

    public static BrireLorService instance;

    private BrireLorManager brireLorManager;

    public BrireLorService() {
        S.checkFields();
        // A second construction while one instance is alive fails with a RuntimeException.
        if (instance != null) {
            throw new RuntimeException("Must be only shape link service!");
        }
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with the service context, so the manager's latest and activity stay unset.
        brireLorManager = new BrireLorManager(getApplication());
        brireLorManager.start(this);
        // Sync stopped with an earlier instance of the service runs again.
        OfflineDataManager.getOrCreateInstance(getApplication()).start();
    }

    @Override
    public NetworkStateChecker getNetworkStateChecker() {
        return super.getNetworkStateChecker();
    }

    public static void setLoggedIn(String user, String token, String userId) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("username", user);
        edit.putString("token", token);
        edit.putString("user_id", userId);
        // Resets the stored culture to "en" without changing the locale; the change takes effect
        // at the next start or setLanguage call.
        edit.putString("culture", "en");
        // apply writes in the background, unlike commit in logout and setLanguage.
        edit.apply();
    }

    public static String getGlobal(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Cache manager for caching (local db)
     *
     * @return manager
     */
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        return createCM(application);
    }

    /**
     * Static, so a cache manager with the same Model persister can be built without a service
     * instance.
     */
    public static CacheManager createCM(Application application) throws CacheCreationException {
        CacheManager manager = new CacheManager();
        manager.addPersister(new ModelPersister(application));
        return manager;
    }

    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        super.addRequest(request, listRequestListener);
    }

    public void refresh(LoadableModelRequest loadable, ModelListener modelListener) {
        brireLorManager.refresh(loadable, modelListener);
    }

    public static SharedPreferences getPreferences() {
        // Null until some BrireLorManager has run start.
        return preferences;
    }

    public static SharedPreferences getPreferences(Context ctx) {
        // All settings share the file named "api".
        return ctx.getSharedPreferences("api", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {

        // The offline manager is torn down before the SpiceService stops.
        OfflineDataManager offlineDataManager = OfflineDataManager.getOrCreateInstance(getApplication());
        offlineDataManager.onDestroy();
        super.onDestroy();
        // The system may create the service again in this process.
        instance = null;
    }
}
