/*
 * Keeps a per-user local queue of diary notation saves and deletes made while offline, and replays
 * them to the server on a background thread. handleExecute intercepts save and delete requests,
 * stores a marked model under the same key a later load uses, and wakes the thread. run calls
 * syncAll whenever the network is up, then waits on this object's monitor until moreToSync, stop
 * or a connectivity broadcast calls notifyAll. handleLoad wraps loads so results merge pending
 * offline edits. After each sync, refreshData reloads affected data and tells every registered
 * BrireLorManager through synced.
 */
package com.ixraria.brirelor.logic.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Stopwatch;
import com.ixraria.brirelor.BrireLorApplication;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.ModelRequest;
import com.ixraria.brirelor.logic.request.account.GetProfileRequest;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.request.diary.DeleteNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetDayRequest;
import com.ixraria.brirelor.logic.request.diary.GetNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRequest;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.brirelor.logic.request.diary.SaveNotationRequest;
import com.ixraria.brirelor.logic.request.diary.SaveWorkoutRequest;
import com.ixraria.brirelor.logic.request.statistics.StatisticsGetDaysRequest;
import com.ixraria.brirelor.logic.transform.ModelTransformers;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import roboguice.util.Strings;

/**
 * Acts both as the connectivity broadcast receiver that wakes the sync loop and as the Runnable
 * that runs that loop.
 */
public class OfflineDataManager extends BroadcastReceiver implements Runnable {
	/**
	 * Singleton set by getOrCreateInstance; other code reaches the manager through this field.
	 */
	public static OfflineDataManager instance;
	
	/**
	 * Keys written into cached models: SYNC holds the pending action name, OFFLINE marks locally
	 * stored models and prefixes locally made ids, FAILED holds a sync error, OFFLINE_KEY holds
	 * the cache key, and REAL_ID holds the server id given to an offline-created notation.
	 */
	public static String SYNC = "_sync";
	public static String OFFLINE = "offline";
	public static String FAILED = "_failed_";
	public static String OFFLINE_KEY = "_offline_key";
	public static String REAL_ID = "_real_id_";
	private final CacheManager onlineCacheManager;
	private CacheManager offlineCacheManager;
	private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
	/**
	 * Key under which refreshData receives the offline id a notation had before the server
	 * assigned its real one.
	 */
	private String offlineIdKey = "offlineId";
	private final NetworkStateChecker networkStateChecker;
	private Thread runningThread;
	private Application application;
	/**
	 * Set by run when there is no network. While it is true, moreToSync does not wake the loop;
	 * only networkIsBack clears it.
	 */
	boolean waitingForNetwork = false;
	/**
	 * Used as a concurrent set of managers notified by syncToAll; the Boolean value is always
	 * true.
	 */
	private Map<BrireLorManager, Boolean> listeners = new ConcurrentHashMap<BrireLorManager, Boolean>();
	
	/**
	 * Username whose offline cache is open in offlineCacheManager; a different stored username
	 * makes getOfflineCacheManager build a new cache.
	 */
	private String currentUser = null;
	
	/**
	 * Registers for connectivity changes and starts the sync thread at once, so creating the
	 * instance begins syncing.
	 */
	private OfflineDataManager(Application app, CacheManager cache, NetworkStateChecker networkState) {
		application = app;
		networkStateChecker = networkState;
		onlineCacheManager = cache;
		application.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		start();
	}
	
	/**
	 * Returns null when there is no offline cache (no username stored) or when loading fails, so
	 * callers treat a failed read like a missing entry.
	 */
	private Model getData(String key) {
		Model cachedModel = null;
		try {
			CacheManager cacheManager = getOfflineCacheManager();
			if (cacheManager != null) {
				cachedModel = cacheManager.loadDataFromCache(Model.class, key, 0);
			}
		}
		catch (CacheLoadingException e) {}
		catch (CacheCreationException e) {}
		return cachedModel;
	}
	
	/**
	 * Does nothing without a current user's cache, so writes made while logged out are dropped.
	 */
	private void putData(String key, Model model) throws CacheCreationException, CacheSavingException {
		System.out.println("OFFLINE ADDED: " + key);
		
		CacheManager cacheManager = getOfflineCacheManager();
		if (cacheManager != null) {
			cacheManager.saveDataToCacheAndReturnData(model, key);
		}
	}
	
	public void clear() {
		CacheManager cacheManager = getOfflineCacheManager();
		if (cacheManager != null) {
			cacheManager.removeAllDataFromCache();
		}
	}
	
	/**
	 * Scans every offline key and returns the first entry that still has a SYNC action and no
	 * FAILED mark. It copies the cache key into the model so syncAll knows where to write it back.
	 * Failed entries are skipped on every later pass.
	 */
	private Model getNextToSync() {
		CacheManager cacheManager = getOfflineCacheManager();
		if (cacheManager != null) {
			List<Object> keys = cacheManager.getAllCacheKeys(Model.class);
		
			for (Object object : keys) {
				String key = (String) object;
				Model c = getData(key);
			
				if (c != null && c.containsKey(SYNC) && !c.containsKey(FAILED)) {
					c.putIfEmpty(OFFLINE_KEY, key);
					return c;
				}
			}
		}
		return null;
	}
	
	private void removeData(String key) {
		System.out.println("OFFLINE REMOVED:" + key);
		
		CacheManager cacheManager = getOfflineCacheManager();
		if (cacheManager != null) {
			cacheManager.removeDataFromCache(Model.class, key);
		}
	}
	
	/**
	 * Drains the queue: each pass takes the next pending entry, replays it, and either removes
	 * SYNC, removes the entry, or marks it FAILED. Any of these stops getNextToSync from returning
	 * it again.
	 */
	private void syncAll() throws Exception {
		Model next;
		while ((next = getNextToSync()) != null) {
			if (!next.containsKey(FAILED)) {
				String key = next.getString(OFFLINE_KEY);
				String offlineID = next.getString("id");
				// Ids made by handleExecute start with OFFLINE; such notations do not exist on the
				// server yet.
				boolean isOffline = offlineID != null && offlineID.startsWith(OFFLINE); 
				try {
					// The locally made id is taken out so the save request creates a new server
					// notation instead of addressing one by a local id.
					if (isOffline) {
						next.remove("id");
					}
					String syncType = next.getString(SYNC);
					if (syncType.equals("SaveNotation")) {
						ModelRequest request = new SaveNotationRequest(next);
						if ("workout".equals(next.getString("notation_type"))) {
							request = new SaveWorkoutRequest(next); 
						}
						Model result = request.loadDataFromNetwork();
						next.put("received", System.currentTimeMillis());
						
						String newId = result.getString("id");
						
						// The entry stays under its original id and key, with REAL_ID mapping to
						// the server id, so later loads or deletes by the offline id can be
						// redirected.
						next.put("id", offlineID);
						if (isOffline) {
							next.put(REAL_ID, newId);
							next.put("WAS_SYNC", syncType);
						}
						// Removing SYNC before writing back keeps the entry cached for
						// handleLoad's merging but takes it out of the sync queue.
						next.remove(SYNC);
						
						putData(key, next);
						
						String type = next.getString("notation_type");
						// After the write-back, the in-memory copy is switched to the server id
						// and carries the old id under offlineIdKey, so refreshData can reload the
						// new notation and notify views keyed by the old one.
						next.put("id", newId);
						next.put(offlineIdKey, offlineID);
						
						// Injury notations are fetched again from the server, and refreshData then
						// merges that full model into every cached day in its date range.
						if (type.equals("injury")) {
							next = new GetNotationRequest(type, newId).loadDataFromNetwork();
						}
						refreshData(next, false);
					}
					else if (syncType.equals("DeleteNotation")) {
						// A notation with an offline id was never created on the server, so there
						// is nothing to delete remotely; only the local entry goes.
						if (!isOffline) {
							DeleteNotationRequest deleteNotationRequest = new DeleteNotationRequest(next);
							deleteNotationRequest.loadDataFromNetwork();
							next.put("received", System.currentTimeMillis());
							putData(key, next);
						}
						removeData(next.getString(OFFLINE_KEY));
						
						refreshData(next, true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					String error = e.getMessage();
					// A socket timeout records nothing, so the entry stays pending with its SYNC
					// action and is picked up again.
					if (!(e instanceof SocketTimeoutException)) {
						if (error == null) {
							error = "Error";
						}
						next.put(FAILED, error);
						// Restores the id removed before the request, so the failed entry stays
						// under its local id.
						next.put("id", offlineID);
						
						// When the server rejects the id, the entry is dropped and treated as
						// deleted, instead of being kept as a failed item.
						if (e.getMessage() != null && e.getMessage().matches("Incorrect .*id.* param")) {
							removeData(key);
							refreshData(next, true);
						}
						else {
							putData(key, next);
						}
						
						// Listeners are told to reload the day and the notation so the failure
						// state shows up in views.
						String date = next.getString("date");
						syncToAll(new GetDayRequest(date));
						
						String type = next.getString("notation_type");
						if (S.is("workout", type)) {
							String id = next.getString("id");
							syncToAll(new GetWorkoutRequest(id));
						}
						else {
							String id = next.getString("id");
							syncToAll(new GetNotationRequest(type, id));
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Reloads one request through the service and, only on success, tells every listener that its
	 * data changed.
	 */
	private void refreshData(final LoadableModelRequest loadableModelRequest) {
		refresh(loadableModelRequest, new ModelListener() {
				@Override
				public void onRequestSuccess(Model result) {
					syncToAll(loadableModelRequest);
				}
	
				@Override
				public void onRequestFailure(SpiceException spiceException) {
					//didn't sync, never mind
					Crashlytics.logException(spiceException);
				}
			});
	}

	private void syncToAll(LoadableModelRequest loadableModelRequest) {
		for (BrireLorManager brireLorManager: listeners.keySet()) {
			brireLorManager.synced(loadableModelRequest);
		}
	}
	
	/**
	 * After a sync, reloads what the notation touched: the notation itself under its new id, any
	 * view still keyed by the old offline id, and the day, statistics and resources that depend on
	 * it. deleted skips reloading the notation and makes day edits remove it.
	 */
	public void refreshData(Model saved, boolean deleted) {
		String type = saved.getString("notation_type");
		String id = saved.getString("id");
		String oldOfflineId = saved.getString(offlineIdKey);
		
		if (id != null && !deleted) {
			LoadableModelRequest request = new GetNotationRequest(type, id);
			if (type.equals("workout")) {
				request = new GetWorkoutRequest(id);
			}
			refreshData(request);
		}
		// Listeners are only notified for the old offline id, with no network load, because the
		// server does not know that id.
		if (oldOfflineId != null && offlineIdKey.contains(OFFLINE) && !deleted) {
			LoadableModelRequest request = new GetNotationRequest(type, oldOfflineId);
			if (type.equals("workout")) {
				request = new GetWorkoutRequest(oldOfflineId);
			}
			syncToAll(request);
		}
		
		// An injury can span many days, so every cached day in the online cache whose date falls
		// inside its range is edited in place rather than reloaded.
		if (type.equals("injury")) {
			List<Object> allCacheKeys = onlineCacheManager.getAllCacheKeys(Model.class);
			for (Object object : allCacheKeys) {
				String key = (String) object;
				if (key.contains("getDay")) {
					try {
						// Day cache keys end in a ten-character date with underscores; replacing
						// them with hyphens gives the yyyy-MM-dd form the formatter parses.
						String dayDate = key.substring(key.length() - 10).replace("_", "-");
						DateTime date = dateTimeFormatter.parseDateTime(dayDate);
						if (isCorrectDate(dayDate, date, saved, type)) {
							Model dataFromCache = onlineCacheManager.loadDataFromCache(Model.class, key, 0);
							// Offline markers are removed so the copy merged into the day looks
							// like server data.
							saved.remove(OFFLINE);
							saved.remove(SYNC);
							replaceOrAdd(dataFromCache, saved, !deleted);
							onlineCacheManager.saveDataToCacheAndReturnData(dataFromCache, key);
							String cachedDayDate = dataFromCache.getString("date");
							syncToAll(new GetDayRequest(cachedDayDate));
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else {
			String date = saved.getString("date");
			if (date != null) {
				refreshData(new GetDayRequest(date));
				
				if (type.equals("workout")) {
					refreshData(new StatisticsGetDaysRequest(date));
					
					if (saved.containsKey("track_changed")) {
						refreshData(new GetWorkoutRouteRequest(saved.getString("id")));
					}
					
					refreshData(new GetResourcesRequest());
				}
				else if (type.equals("measure")) {
					refreshData(new GetResourcesRequest());
				}
			}
		}
	}
	
	/**
	 * Inclusive range test with one second of slack on each side. A date exactly equal to fromDate
	 * passes because date plus one second is after it.
	 */
	private boolean between(DateTime date, DateTime fromDate, DateTime toDate) {
	      return date.plusSeconds(1).isAfter(fromDate) && date.minusSeconds(1).isBefore(toDate);
	}
	
	public void refresh(LoadableModelRequest reqModel, ModelListener listener) {
		BrireLorService.instance.refresh(reqModel, listener);
	}

	/**
	 * Returns true when the request was handled by the offline queue, and false when the caller
	 * should run it normally. Image notations and all other request types return false, and so
	 * does a SpiceException while storing.
	 */
	public <T> boolean handleExecute(SpiceRequest<T> request) {
		try {
			if (request instanceof SaveNotationRequest || request instanceof SaveWorkoutRequest) {
				ModelRequest saveRequest = (ModelRequest) request;
				Model model = saveRequest.getModel();
				String notationType = model.getString("notation_type");
				if (notationType.equals("image")) {
					return false;
				}
				else {
					Model stored = model;
					// Gives a new notation a local id of OFFLINE followed by a random non-negative
					// long; an existing id is kept.
					model.putIfEmpty("id", OFFLINE + (long)(Math.random() * Long.MAX_VALUE));
					if (!notationType.equals("workout")) {
						// Non-workout types are converted by their offline transformer into the
						// shape the loads return; workouts are stored as given.
						stored = ModelTransformers.instance.getOfflineForType(notationType).transform(model);
					}
					String id = stored.getString("id");
					LoadableModelRequest loadableRequest = new GetNotationRequest(notationType, id);
					if (notationType.equals("workout")) {
						loadableRequest = new GetWorkoutRequest(id);
						
						// A workout with cardio activities gets its total duration summed from
						// them. For example, activities with durations 30 and 45 store duration
						// 75; a missing duration counts as 0.
						List<Model> modelList = stored.getModelList("cardiogym_activities");
						if (modelList.size() > 0) {
							int duration = 0;
							for (Model activity : modelList) {
								duration += activity.getInt("duration", 0);
							}
							stored.put("duration", duration);
							stored.putIfEmpty("icon_id", 101);
						}
					}
					else if (notationType.equals("weight")) {
						stored.putIfEmpty("icon_id", 81);
					}
					else if (notationType.equals("steps")) {
						stored.putIfEmpty("icon_id", 131);
					}
					else if (notationType.equals("feeling")) {
						stored.putIfEmpty("icon_id", 188);
					}
					else if (notationType.equals("pulse")) {
						stored.putIfEmpty("icon_id", 85);
					}
					else if (notationType.equals("measure")) {
						stored.putIfEmpty("icon_id", 80);
					}
					else if (notationType.equals("injury")) {
						if (stored.is("type", "injury")) {
							stored.putIfEmpty("icon_id", 185);
						}
						else if (stored.is("type", "rest")) {
							stored.putIfEmpty("icon_id", 186);
						}
						else if (stored.is("type", "sick")) {
							stored.putIfEmpty("icon_id", 187);
						}
					}
					// Not received from the server yet; a loaded model carries its load time.
					stored.remove("received");
					stored.put(OFFLINE, "true");
					stored.put(SYNC, "SaveNotation");
					
					// Stored under the key the matching Get request uses, so handleLoad and the
					// sync loop find it by that key.
					putData(loadableRequest.getKey(), stored);
					
					// Wakes the sync thread; while waitingForNetwork is set, this does nothing and
					// the entry waits for connectivity.
					moreToSync();
					
					return true;
				}
			}
			else if (request instanceof DeleteNotationRequest) {
				DeleteNotationRequest deleteNotationRequest = (DeleteNotationRequest) request;
				Model model = deleteNotationRequest.getModel();
				String id = model.getString("id");
				String type = model.getString("notation_type");
				
				LoadableModelRequest loadableRequest = new GetNotationRequest(type, id);
				if ("workout".equals(type)) {
					loadableRequest = new GetWorkoutRequest(id);
				}
				String key = loadableRequest.getKey();
				
				// If this notation was created offline and has since synced, its cached entry
				// holds REAL_ID, and the delete is redirected to the server id and its key.
				Model data = getData(key);
				if (data != null) {
					String realId = data.getString(REAL_ID);
					if (realId != null) {
						id = realId;
						
						loadableRequest = new GetNotationRequest(type, id);
						if ("workout".equals(type)) {
							loadableRequest = new GetWorkoutRequest(id);
						}
						key = loadableRequest.getKey();
					}
				}
				boolean isOffline = id != null && id.startsWith(OFFLINE);
				Model stored = ModelTransformers.instance.getForType("delete", true).transform(model);
				stored.put("id", id);
				stored.put(OFFLINE, "true");
				// A notation that only ever existed locally is simply dropped from the cache;
				// everything else is queued as DeleteNotation.
				if (isOffline) {
					removeData(key);
				}
				else {
					stored.put(SYNC, "DeleteNotation");
					putData(key, stored);
					
					moreToSync();
				}
				return true;
			}
		}
		catch (SpiceException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Wraps the listener for the request type so results merge offline state, then adds timing and
	 * tracking and hands the request to loadAction.
	 */
	public void handleLoad(LoadableModelRequest request, final ModelListener listener, final LoadAction loadAction) {
		final Stopwatch stopwatch = Stopwatch.createStarted();
		ModelListener modelListener = listener;
		LoadableModelRequest loadableModelRequest = request;
		if (request instanceof GetNotationRequest || request instanceof GetWorkoutRequest) {
			Model resource = getData(loadableModelRequest.getKey());
			String id = loadableModelRequest.getId();
			if (id != null) {
				boolean isOffline = id.startsWith(OFFLINE);
				// For a local id: a cached entry without REAL_ID is answered from the cache with
				// no load; one with REAL_ID is loaded from the server under the real id; no entry
				// gives a failure.
				if (isOffline) {
					if (resource != null) {
						String realId = resource.getString(REAL_ID);
						if (realId != null) {
							loadableModelRequest = new GetNotationRequest(request.getNotationType(), realId);
							if (request instanceof GetWorkoutRequest) {
								loadableModelRequest = new GetWorkoutRequest(realId);
							}
						}
						else {
							listener.onRequestSuccess(resource);
							return;
						}
					}
					else {
						listener.onRequestFailure(new CacheLoadingException("Offline data no longer available"));
						return;
					}
				}
				else if (resource != null) {
					final LoadableModelRequest finalLoadable = loadableModelRequest;
					modelListener = new ModelListener() {
						
						@Override
						public void onRequestSuccess(Model model) {
							Model mapped = getData(finalLoadable.getKey());
							
							if (mapped != null) {
								// The local copy replaces the server model unless its received
								// time is earlier than the response's sent time. For example,
								// received 1000 and sent 2000 passes the server model through.
								// When the local copy is used, comment and pepp counts and
								// comments still come from the server.
								boolean keepMapped = mapped.containsKey("received") && mapped.getLong("received") < model.getLong("sent");
								
								if (!keepMapped) {
									mapped.put("comment_count", model.get("comment_count"));
									mapped.put("pepp_count", model.get("pepp_count"));
									mapped.put("comments", model.get("comments"));
									model = mapped;
								}
							}
							listener.onRequestSuccess(model);
						}
						
						@Override
						public void onRequestFailure(SpiceException spiceException) {
							listener.onRequestFailure(spiceException);
						}
					};
				}
			}
		}
		else if (request instanceof GetDayRequest) {
			final GetDayRequest getDayRequest = (GetDayRequest) request;
			modelListener = new ModelListener() {
				// gotData tells a genuine failure apart from the first one, which is answered with
				// an empty fake response.
				boolean gotData = false;
				boolean addedOfflineData = false;
				
				@Override
				public void onRequestSuccess(Model response) {
					gotData = true;
					//now include offline data
					String dayDate = getDayRequest.getRequest().getString("min_date");
					DateTime date = dateTimeFormatter.parseDateTime(dayDate);
					try {
						CacheManager cache = getOfflineCacheManager();
						List<Object> allCacheKeys = cache.getAllCacheKeys(Model.class);
						for (Object object : allCacheKeys) {
							String cacheKey = (String) object;
							// Only offline keys containing this string are merged into the day.
							if (cacheKey.contains("v2_workout")) {
								Model offlineData = getData(cacheKey);
								if (offlineData == null) {
									continue;
								}
								// Entries already synced still count through WAS_SYNC; entries
								// with neither value are stale and are removed.
								String syncType = offlineData.getString(SYNC, offlineData.getString("WAS_SYNC"));
								if (syncType != null) {
									String type = offlineData.getString("notation_type");
									boolean correctDate = isCorrectDate(dayDate, date, offlineData, type);
									
									if (correctDate) {
										// An entry is merged if it never reached the server or
										// reached it no earlier than this response was sent;
										// otherwise the server data is newer and the entry is
										// dropped.
										if (!offlineData.containsKey("received") || offlineData.getLong("received") >= response.getLong("sent")) {
											boolean add = !syncType.equals("DeleteNotation");
											
											offlineData.putIfEmpty("created_at", new DateTime().toString(ISODateTimeFormat.dateTimeNoMillis()));
											
											replaceOrAdd(response, offlineData, add);
											addedOfflineData = true;
										}
										else {
											removeData(cacheKey);
										}
									}
								}
								else {
									removeData(cacheKey);
								}
							}
						}
					}
					catch (Exception e) {
						Crashlytics.logException(e);
					}
					
					// A fake response with nothing merged still reports failure, so an empty day
					// is not shown as loaded.
					if (response.getBoolean("fake_cache", false) && !addedOfflineData) {
						listener.onRequestFailure(new SpiceException("No data available"));
					}
					else {
						listener.onRequestSuccess(response);
					}
				}
				
				@Override
				public void onRequestFailure(SpiceException spiceException) {
					if (!gotData) {
						// With sent 1 and received 2, the fake response passes the
						// onRequestSuccess test for any entry received at 1 or later, so queued
						// offline notations still appear when the day cannot be loaded.
						Model fakeResponse = new Model();
						fakeResponse.put("received", 2);
						fakeResponse.put("sent", 1);
						fakeResponse.put("fake_cache", true);
						onRequestSuccess(fakeResponse);
					}
					else {
						listener.onRequestFailure(spiceException);
					}
				}
			};
		}
		else if (request instanceof GetProfileRequest) {
			// Only a profile request without parameters updates the app language and the banner
			// preference from the user model.
			if (((GetProfileRequest) request).getRequest() == null) {
				modelListener = new ModelListener() {
					@Override
					public void onRequestSuccess(Model response) {
						listener.onRequestSuccess(response);
						Model user = response.getModel("user");
						String culture = user.getString("culture", "en");
						
						BrireLorManager.latest.setLanguage(culture);
						
						boolean goldmember = user.getBoolean("goldmember", false);
						// Banners are shown unless the user is a goldmember; a missing value
						// counts as false.
						BrireLorService.getPreferences().edit().putBoolean("SHOW_BANNERS", !goldmember).apply();
					}
					
					@Override
					public void onRequestFailure(SpiceException spiceException) {
						listener.onRequestFailure(spiceException);
					}
				};
			}
		}
		
		final ModelListener finalModelListener = modelListener;
		final LoadableModelRequest finalLoadable = loadableModelRequest;
		// Tracks load time and source on every outcome before passing it to the type-specific
		// listener. The cache and network events are chosen by the model's from_cache flag.
		ModelListener timedListener = new ModelListener() {
			
			@Override
			public void onRequestSuccess(Model model) {
				if (model.getBoolean("from_cache", false)) {
					Utilities.instance().trackEvent(BrireLorApplication.DATA_LOAD_CACHE, finalLoadable.getPath(), loadAction.getLabel(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
				}
				else {
					Utilities.instance().trackEvent(BrireLorApplication.DATA_LOAD_NETWORK, finalLoadable.getPath(), loadAction.getLabel(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
				}
				finalModelListener.onRequestSuccess(model);
			}
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				String subMsg = spiceException.getMessage();
				// The failure label prefers the cause's message when one exists.
				if (spiceException.getCause() != null && spiceException.getCause().getMessage() != null) {
					subMsg = spiceException.getCause().getMessage();
				}
				Utilities.instance().trackEvent(BrireLorApplication.DATA_LOAD_FAIL, finalLoadable.getPath(), loadAction.getLabel() + " " + subMsg, stopwatch.elapsed(TimeUnit.MILLISECONDS));
				finalModelListener.onRequestFailure(spiceException);
			}
		};
		
		loadAction.load(loadableModelRequest, timedListener);
	}

	/**
	 * Injuries match when the day lies within their start and end dates; every other type needs
	 * its date string to equal dayDate exactly.
	 */
	private boolean isCorrectDate(String dayDate, DateTime date, Model cachedData, String type) {
		boolean correctDate = false;
		if (type.equals("injury")) {
			DateTime start = cachedData.getDateWithCache("start_date");
			DateTime end = cachedData.getDateWithCache("end_date");
			if (between(date, start, end)) {
				correctDate = true;
			}
		}
		else {
			String nDate = cachedData.getString("date");
			if (dayDate.equals(nDate)) {
				correctDate = true;
			}
		}
		return correctDate;
	}

	/**
	 * Finds the day's entry whose data id equals the model's REAL_ID or id. A REAL_ID match means
	 * the server copy is already there, so nothing is inserted. An id match is removed and, when
	 * add is set, replaced at the same index; with no match the model is appended. Returns false
	 * after inserting or after a removal with add unset, and true otherwise.
	 */
	private boolean replaceOrAdd(Model original, Model addOrReplace, boolean add) {
		List<Model> diarynotations = original.getModelList("diarynotations");
		int i = 0;
		boolean replaced = false;
		boolean realId = false;
		Iterator<Model> iterator = diarynotations.iterator();
		while(iterator.hasNext())
{
			Model next = iterator.next();
			if (addOrReplace.getString(REAL_ID) != null && Strings.equals(next.getModel("data").getString("id"), addOrReplace.getString(REAL_ID)))
{
				realId = true;
				break;
			}
			else if (Strings.equals(next.getModel("data").getString("id"), addOrReplace.getString("id")))
{
				replaced = true;
				iterator.remove();
				break;
			}
			i++;
		}
		if (add)
{
			if (!realId)
{
				diarynotations.add(i, Model.of("type", addOrReplace.getString("notation_type"), "data", addOrReplace));
				return false;
			}
		}
		else if (replaced)
{
			return false;
		}
		return true;
	}
	
	/**
	 * Strategy that performs the actual load, plus the label used for tracking.
	 */
	public interface LoadAction {
		void load(LoadableModelRequest request, ModelListener listener);
		String getLabel();
	}
	
	public void onDestroy() {
		stop();
	}

	/**
	 * Clearing runningThread makes the loop condition in run fail, and the notify wakes a waiting
	 * loop so it can exit.
	 */
	public void stop() {
		if (runningThread != null) {
			runningThread = null;
			moreToSync();
		}
	}
	
	public void start() {
		if (runningThread == null) {
			runningThread = new Thread(this);
			runningThread.start();
		}
	}

	public boolean isRunning() {
		return runningThread != null;
	}
	
	@Override
	public void run() {
		// The loop runs only while this thread is the current runningThread, so stop, or a later
		// start that creates another thread, ends it.
		while (Thread.currentThread() == runningThread) {
			try {
				if (networkStateChecker.isNetworkAvailable(application)) {
					syncAll();
				}
				else {
					waitingForNetwork = true;
				}
				// Blocks until notified even after an error-free pass; syncAll already drained the
				// queue.
				waitForMoreToSync();
			}
			catch (Exception e) {
				e.printStackTrace();
				// After an error the loop pauses one second before trying again.
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void addListener(BrireLorManager manager) {
		listeners.put(manager, true);
	}
	
	public void removeListener(BrireLorManager manager) {
		listeners.remove(manager);
	}
	
	/**
	 * Entries queued while offline are not signalled; networkIsBack will wake the loop instead.
	 */
	private void moreToSync() {
		if (!waitingForNetwork) {
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	private void networkIsBack() {
		waitingForNetwork = false;
		synchronized (this) {
			this.notifyAll();
		}
	}

	private void waitForMoreToSync() throws InterruptedException {
		synchronized (this) {
			this.wait();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any connectivity change, including a loss of network, wakes the loop; run then checks
		// whether the network is available.
		networkIsBack();
	}

	/**
	 * Returns null when the service is not running or no username is stored. A username change
	 * opens that user's own file-backed cache, so each user's queue stays separate.
	 */
	public CacheManager getOfflineCacheManager() {
		CacheManager manager = null;
		if (BrireLorService.instance != null) {
			String username = BrireLorService.getPreferences().getString("username", null);
			if (username != null) {
				if (!username.equals(currentUser)) {
					currentUser = username;
					offlineCacheManager = new CacheManager();
					
					try {
						ModelPersister offlinePersister = createModelPersister("offline-data-");
						offlineCacheManager.addPersister(offlinePersister);
					}
					catch (CacheCreationException cce) {
						// Resetting currentUser makes the next call try to create the cache again.
						currentUser = null;
						throw new RuntimeException(cce);
					}
				}
			}
			else {
				offlineCacheManager = null;
			}
			manager = offlineCacheManager;
		}
		return manager;
	}

	private ModelPersister createModelPersister(String filePrefix) throws CacheCreationException {
		// Non-word characters in the username become underscores. For example, a username of a.b@c
		// gives the file offline-data-a_b_c in the app cache directory.
		File file = new File(application.getCacheDir(), filePrefix + currentUser.replaceAll("[^\\w]", "_"));
		return new ModelPersister(true, application, file);
	}

	/**
	 * Creates the instance on first use with the service's online cache and the default network
	 * checker; a cache creation failure is rethrown unchecked.
	 */
	public static OfflineDataManager getOrCreateInstance(Application application) {
		try {
			if (instance == null) {
				CacheManager cacheManager = BrireLorService.createCM(application);
				instance = new OfflineDataManager(application, cacheManager, new DefaultNetworkStateChecker());
			}
		}
		catch (CacheCreationException cce) {
			throw new RuntimeException(cce);
		}
		return instance;
	}

}
