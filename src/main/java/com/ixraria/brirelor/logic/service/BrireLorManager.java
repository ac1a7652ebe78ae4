/*
 * Extends RoboSpice's SpiceManager so that loads can be served from a local Model cache when
 * offline. Each load goes to OfflineDataManager.handleLoad with one of three LoadAction objects:
 * cache then network, network with cache fallback, or a forced network refresh. Every load is
 * wrapped in a LoadedWrapper, which is held in loadedWrapperSet until it gets a result. When that
 * set empties, the pull-to-refresh indicator completes and queued onAllIsLoaded runnables run.
 * start must run before most calls, because it fills preferences and handler and applies the
 * stored language; synced later reloads the requests that were registered through load.
 */
package com.ixraria.brirelor.logic.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.facebook.Session;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Manager - wrapper to support offline mode
 */
public class BrireLorManager extends SpiceManager {
    /**
     * Set only when start receives an Activity context; BrireLorService starts its own manager
     * with itself, which leaves this untouched.
     */
    public static BrireLorManager latest;
    /**
     * Used only for getFromCache reads of Model results; it is started and stopped together with
     * this manager.
     */
    SpiceManager cacheSpiceManager = new SpiceManager(BrireLorCacheService.class);
    /**
     * Keyed by the loadable's key, so a later load with the same key replaces the stored listener;
     * synced reads these entries.
     */
    Map<String, ToUpdate> toUpdateList = new HashMap<>();
    private Activity activity;
    private Handler handler;
    private PullToRefreshLayout mPullToRefreshLayout; // link for refresh while loads
    private SharedPreferences preferences;
    /**
     * Delivers the cached result if there is one, then loads from network
     */
    private OfflineDataManager.LoadAction loadAction = new OfflineDataManager.LoadAction() {
        @Override
        public void load(final LoadableModelRequest loadable, final ModelListener modelListener) {
            // An expiry of 0 accepts a cached entry of any age in RoboSpice, so any stored Model
            // is delivered first.
            cacheSpiceManager.getFromCache(Model.class, loadable.getKey(), 0L, new ModelListener() {
                @Override
                public void onRequestSuccess(Model result) {
                    // On a hit the listener is called twice, first with the cached Model and then
                    // with the network result; on a miss it gets only the network result.
                    if (result != null) {
                        modelListener.onRequestSuccess(result);
                    }
                    getFromNetwork();
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    // A failed cache read still falls back to the network.
                    getFromNetwork();
                }

                public void getFromNetwork() {
                    BrireLorManager.this.execute(loadable, loadable.getKey(), loadable.getExpire(), modelListener);
                }
            });
        }

        @Override
        public String getLabel() {
            return "load";
        }
    };

    public BrireLorManager(Application application) {
        super(BrireLorService.class);
        // setLanguage in start and getOfflineDataManager both depend on this.
        this.application = application;
    }

    @Override
    public synchronized void start(Context context) {
        // Only an Activity context updates latest and activity; logout needs activity when no
        // Facebook session is active.
        if (context instanceof Activity) {
            latest = this;
            this.activity = (Activity) context;
        }
        preferences = BrireLorService.getPreferences(context);
        // Also fills the static preferences that BrireLorService.setLoggedIn and getGlobal read.
        BrireLorService.preferences = preferences;
        super.start(context);
        cacheSpiceManager.start(context);
        // Bound to the main looper so the work posted by synced runs on the UI thread.
        handler = new Handler(context.getMainLooper());

        // Applying the stored value leaves the culture unchanged, so setLanguage does not clear
        // the cache at startup.
        String culture = preferences.getString("culture", "en");
        setLanguage(culture);
    }

    @Override
    public synchronized void shouldStop() {
        super.shouldStop();
        cacheSpiceManager.shouldStop();
        // getOfflineDataManager registers this as a listener again just before removeListener
        // runs.
        resetLoad();
        this.getOfflineDataManager().removeListener(this);
    }

    /**
     * Discarded runnables never run, and the next onAllIsLoaded call runs at once because no
     * wrapper is pending.
     */
    public void resetLoad() {
        runnables.clear();
        loadedWrapperSet.clear();
    }

    public boolean isLoggedIn() {
        // Both the token and user_id must be stored; username is not checked.
        return (preferences.getString("token", null) != null) && (preferences.getString("user_id", null) != null);
    }

    public void logout() {
        // If no session is active, one is created for activity and made active, then closed so
        // that its stored token information is cleared.
        Session s = Session.getActiveSession();
        if (s != null) {
            if (!s.isClosed()) s.closeAndClearTokenInformation();
        } else {
            s = new Session(activity);
            Session.setActiveSession(s);
            s.closeAndClearTokenInformation();
        }

        // Putting null removes the key in SharedPreferences, so isLoggedIn turns false; culture is
        // kept.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("username", null);
        edit.putString("token", null);
        edit.putString("user_id", null);
        edit.commit();
    }

    /**
     * Registers this as a listener on every call, so each method that goes through here registers
     * it again.
     */
    private OfflineDataManager getOfflineDataManager() {
        OfflineDataManager offlineDataManager = OfflineDataManager.getOrCreateInstance(getApplication());
        offlineDataManager.addListener(this);
        return offlineDataManager;
    }

    /**
     * When the offline manager handles the request, the listener gets a null success
     */
    @Override
    public <T> void execute(SpiceRequest<T> spiceRequest, RequestListener<T> requestListener) {
        OfflineDataManager offlineDataManager = this.getOfflineDataManager();
        // When the offline manager takes the request, no network call runs, so listeners must
        // accept a null result.
        if (offlineDataManager.handleExecute(spiceRequest)) {
            requestListener.onRequestSuccess(null);
        } else {
            super.execute(spiceRequest, requestListener);
        }
    }

    /**
     * Load and set wrapper
     */
    public void load(LoadableModelRequest loadable, ModelListener modelListener) {
        // Stored before handleLoad so that synced can find it even if the sync finishes quickly.
        toUpdateList.put(loadable.getKey(), new ToUpdate(loadable, modelListener));
        // The LoadedWrapper constructor adds itself to loadedWrapperSet right away, before the
        // action runs.
        this.getOfflineDataManager().handleLoad(loadable, new LoadedWrapper(modelListener), loadAction);
    }

    /**
     * Just load once, and do not resync on finish
     */
    public void loadOnce(LoadableModelRequest loadable, ModelListener modelListener) {
        // Not put in toUpdateList, so synced never reloads it.
        this.getOfflineDataManager().handleLoad(loadable, new LoadedWrapper(modelListener), loadOnceAction);
    }

    public void refresh(LoadableModelRequest loadable, ModelListener modelListener) {
        // Not aggregatable, so it is not merged with an identical pending request and gets its own
        // network call.
        loadable.setAggregatable(false);
        loadable.setPriority(100);
        this.getOfflineDataManager().handleLoad(loadable, new LoadedWrapper(modelListener), refreshAction);
    }

    public void loadOnce(RequestAndListen requestAndListen) {
        ModelRequest request = requestAndListen.getRequest();
        // Only LoadableModelRequest has the key and expiry that the load actions need.
        if (!(request instanceof LoadableModelRequest)) throw new RuntimeException("Request must be loadable");
        LoadableModelRequest loadableModelRequest = (LoadableModelRequest) request;
        this.loadOnce(loadableModelRequest, requestAndListen.getListener());
    }

    public void clearOffline() {
        getOfflineDataManager().clear();
    }

    /**
     * When synced, reload the matching records with their listeners
     */
    public void synced(final LoadableModelRequest loadable) {
        // If start has not run yet, handler is null and the sync notice is dropped.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("xxx synced!");
                // Matches with equals on the loadable, not by key, so each matching stored request
                // is reloaded.
                for (ToUpdate tu : toUpdateList.values()) {
                    if (loadable.equals(tu.loadable)) {
                        System.out.println("xxx toUpdate.loadable.getKey() = " + tu.loadable.getKey());
                        // loadOnce does not change toUpdateList, so iterating its values here
                        // stays valid.
                        BrireLorManager.this.loadOnce(tu.loadable, tu.modelListener);
                        if (mPullToRefreshLayout != null) {
                            // The indicator stays on until loadedDone finds no pending wrapper.
                            mPullToRefreshLayout.setRefreshing(true);
                        }
                    }
                }
            }
        });
    }

    private OfflineDataManager.LoadAction refreshAction = new OfflineDataManager.LoadAction() {
        @Override
        public void load(final LoadableModelRequest loadable, final ModelListener modelListener) {
            // An expiry of -1 counts every cached copy as expired in RoboSpice, so the data comes
            // from the network under the loadable's key.
            CachedSpiceRequest<Model> request = new FixedCachedSpiceRequest<>(loadable, loadable.getKey(), -1L);
            request.setAggregatable(false);
            // Goes through this class's execute override, so the offline manager can still take
            // the request.
            BrireLorManager.this.execute(request, modelListener);

            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        public String getLabel() {
            return "refresh";
        }
    };

    private OfflineDataManager.LoadAction loadOnceAction = new OfflineDataManager.LoadAction() {
        @Override
        public void load(final LoadableModelRequest loadable, final ModelListener modelListener) {
            // Network first with the loadable's own expiry; the cache is read only after a
            // failure.
            BrireLorManager.this.execute(loadable, loadable.getKey(), loadable.getExpire(), new ModelListener() {
                @Override
                public void onRequestSuccess(Model result) {
                    modelListener.onRequestSuccess(result);
                }

                @Override
                public void onRequestFailure(final SpiceException e) {
                    // Without a cached Model the original network exception e is reported; if the
                    // cache read itself fails, its own exception is passed on.
                    cacheSpiceManager.getFromCache(Model.class, loadable.getKey(), 0L, new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model result) {
                            if (result == null) {
                                modelListener.onRequestFailure(e);
                            } else {
                                modelListener.onRequestSuccess(result);
                            }
                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            modelListener.onRequestFailure(e);
                        }
                    });
                }
            });
        }

        @Override
        public String getLabel() {
            return "loadOnce";
        }
    };

    /**
     * Returns the new running state: false after stopping, true after starting.
     */
    public boolean toggleSync() {
        OfflineDataManager offlineDataManager = getOfflineDataManager();
        if (offlineDataManager.isRunning()) {
            offlineDataManager.stop();
            return false;
        } else {
            offlineDataManager.start();
            return true;
        }
    }

    /**
     * Changes the sync state only when it differs from mode, and returns mode.
     */
    public boolean toggleSync(boolean mode) {
        OfflineDataManager offlineDataManager = getOfflineDataManager();
        if (!mode) {
            if (offlineDataManager.isRunning()) {
                offlineDataManager.stop();
            }
            return false;
        } else {
            if (!offlineDataManager.isRunning()) {
                offlineDataManager.start();
            }
            return true;
        }
    }

    /**
     * Callbacks waiting until no load is pending; a HashSet, so the same Runnable queued twice
     * runs once.
     */
    private Set<Runnable> runnables = new HashSet<>();
    /**
     * LoadedWrapper does not override equals, so each wrapper counts as its own entry.
     */
    private Set<LoadedWrapper> loadedWrapperSet = new HashSet<>();
    private Application application;

    /**
     * With nothing pending the runnable runs at once on the caller's thread.
     */
    public void onAllIsLoaded(Runnable runnable) {
        if (loadedWrapperSet.isEmpty()) {
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    protected void loadedStart(LoadedWrapper loadedWrapper) {
        loadedWrapperSet.add(loadedWrapper);
    }

    /**
     * Removing a wrapper a second time, as after the cache-then-network double delivery, changes
     * nothing; runnables are copied and cleared first, so a runnable that calls onAllIsLoaded with
     * nothing pending runs its argument at once instead of changing the set being iterated.
     */
    protected void loadedDone(LoadedWrapper loadedWrapper) {
        loadedWrapperSet.remove(loadedWrapper);
        if (loadedWrapperSet.isEmpty()) {
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshComplete();
            }
            List<Runnable> toRun = new ArrayList<>(runnables);
            runnables.clear();
            for (Runnable runnable : toRun) {
                runnable.run();
            }
        }
    }

    public void setPullToRefresher(final PullToRefreshLayout mPullToRefreshLayout) {
        if (this.mPullToRefreshLayout != null) {
            // Carries the refreshing state over to the new layout, if any, and switches the old one
            // off.
            if (mPullToRefreshLayout != null) mPullToRefreshLayout.setRefreshing(this.mPullToRefreshLayout.isRefreshing());
            this.mPullToRefreshLayout.setRefreshing(false);
        }
        this.mPullToRefreshLayout = mPullToRefreshLayout;
    }

    private static class ToUpdate {
        private LoadableModelRequest loadable;
        private ModelListener modelListener;

        public ToUpdate(LoadableModelRequest loadable, ModelListener modelListener) {
            this.loadable = loadable;
            this.modelListener = modelListener;
        }
    }

    /**
     * Wraps a caller's listener so that the count of pending loads stays correct.
     */
    private class LoadedWrapper implements ModelListener {
        private ModelListener modelListener;

        LoadedWrapper(ModelListener modelListener) {
            BrireLorManager.this.loadedStart(this);
            this.modelListener = modelListener;
        }

        @Override
        public void onRequestSuccess(Model result) {
            // The caller's listener runs before loadedDone, so onAllIsLoaded runnables see its
            // effects.
            modelListener.onRequestSuccess(result);
            BrireLorManager.this.loadedDone(this);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            modelListener.onRequestFailure(e);
            BrireLorManager.this.loadedDone(this);
        }
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Uses this class's execute override, so the offline manager can take the request.
     */
    public void execute(RequestAndListen requestAndListen) {
        execute(requestAndListen.getRequest(), requestAndListen.getListener());
    }

    public void refresh(RequestAndListen refreshable) {
        ModelRequest request = refreshable.getRequest();
        // Non-loadable requests throw instead of being refreshed.
        if (!(request instanceof LoadableModelRequest)) throw new RuntimeException("Request must be loadable");
        LoadableModelRequest loadableModelRequest = (LoadableModelRequest) request;
        this.refresh(loadableModelRequest, refreshable.getListener());
    }

    /**
     * Changes the application-wide locale and the JVM default locale; the locale is lower-cased,
     * but culture is stored and compared as given.
     */
    public void setLanguage(String culture) {
        Resources res = application.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(culture.toLowerCase());
        Locale.setDefault(conf.locale);
        res.updateConfiguration(conf, dm);
        SharedPreferences.Editor edit = preferences.edit();
        String previous = preferences.getString("culture", "en");
        // Example: stored "en" and setLanguage("EN") give locale "en", but the strings differ, so
        // the cache is still cleared and "EN" is stored.
        if (!previous.equals(culture)) {
            removeAllDataFromCache();
        }
        edit.putString("culture", culture);
        edit.commit();
    }

    /**
     * Any exception, such as a null application, yields "en".
     */
    public String getLanguage() {
        try {
            return application.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception ignored) {
            return "en";
        }
    }

    public void loadOnceOrExecute(RequestAndListen requestAndListen) {
        // Loadable requests go through loadOnce, which falls back to the cache; all others go
        // straight to execute.
        if (requestAndListen.isLoadable())
            loadOnce((LoadableModelRequest) requestAndListen.getRequest(), requestAndListen.getListener());
        else execute(requestAndListen.getRequest(), requestAndListen.getListener());
    }

    public void refreshOrExecute(RequestAndListen requestAndListen) {
        // Same split as loadOnceOrExecute, but loadable requests are refreshed from the network.
        if (requestAndListen.isLoadable())
            refresh((LoadableModelRequest) requestAndListen.getRequest(), requestAndListen.getListener());
        else execute(requestAndListen.getRequest(), requestAndListen.getListener());
    }
}
