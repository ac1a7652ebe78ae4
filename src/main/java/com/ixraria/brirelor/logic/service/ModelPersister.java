/*
 * RoboSpice file persister for Model objects, with two storage forms chosen by whether the cache
 * file name contains _route. Route files hold a Java-serialized double array stored under
 * data_gps, and all other files hold a JSON document converted through ModelConverter. Saving
 * checks the whole cache folder's size before writing. Loading can be slowed by a settings flag
 * unless the persister was built as offline.
 */
package com.ixraria.brirelor.logic.service;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.ModelConverter;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ModelPersister extends InFileObjectPersister<Model> {

	/**
	 * Set only by the second constructor; when true, the slow-cache check is skipped.
	 */
	private boolean offline = false;

	public ModelPersister(Application application) throws CacheCreationException {
		super(application, Model.class);
	}

	public ModelPersister(boolean offline, Application application, File cacheFolder)
			throws CacheCreationException {
		super(application, Model.class, cacheFolder);
		this.offline = offline;
	}

	@Override
	protected Model readCacheDataFromFile(File file) throws CacheLoadingException {
		Model result = null;
		try {
			try {
				if (!offline) {
					SharedPreferences sharedPreferences = getApplication().getSharedPreferences(
							"settings", Context.MODE_PRIVATE);

					// When the slow-cache flag in the settings preferences is true, each read
					// first sleeps 500 ms.
					boolean shouldThrottle = sharedPreferences.getBoolean("slow-cache", false);

					if (shouldThrottle) {
						Thread.sleep(500);
					}
				}


				if (file.getName().contains("_route")) {
					byte[] bytes = Files.toByteArray(file);
					// A route file holds only the double array, so the Model is rebuilt with that
					// single data_gps entry.
					double[] values = (double[]) SerializationUtils.deserialize(bytes);
					result = new Model();
					result.put("data_gps", values);
				} else {
					String json = Files.toString(file, Charsets.UTF_8);
					JSONObject jsonObject = new JSONObject(new JSONTokener(json));
					result = ModelConverter.fromJson(jsonObject);
				}

			} catch (FileNotFoundException e) {
				// This is okay
			}
		} catch (Exception e) {
			// Any other failure, including an interrupted sleep or malformed JSON, becomes a
			// CacheLoadingException; a missing file instead makes the method return null.
			throw new CacheLoadingException(e);
		}
		return result;
	}

	@Override
	public Model saveDataToCacheAndReturnData(Model data, Object cacheKey)
			throws CacheSavingException {
		try {
			File file = getCacheFile(cacheKey);
			// The size is summed over every file in the key's parent folder, not just this entry.
			File[] files = file.getParentFile().listFiles();
			int cacheSize = 0;

			for (File f : files) {
				cacheSize += f.length();
			}

			// 100 * 1024 * 1024 = 104857600 bytes.
			long maxSize = 100 * 1024 * 1024;

			// Clears the whole cache folder once it grows past the limit
			if (cacheSize > maxSize) {
				// The check runs before the new file is written, so the new entry survives even
				// when everything else is deleted.
				for (File f : files) {
					f.delete();
				}
			}

			if (file.getName().contains("_route")) {
				// Route entries must hold a double[] under data_gps; any other value makes the
				// cast throw, which surfaces as a CacheSavingException.
				double[] gps = (double[]) data.get("data_gps");
				byte[] objectFile = SerializationUtils.serialize(gps);
				Files.write(objectFile, file);
			} else {
				JSONObject json = ModelConverter.toJson(data);
				// The flag is added to the JSON that goes to the file, marking stored entries; the
				// data passed in is returned as it came.
				json.put("from_cache", true);
				// The JSON is pretty-printed with an indent of 2 and written as UTF-8.
				String string = json.toString(2);
				Files.write(string, file, Charsets.UTF_8);
			}

			return data;
		} catch (Exception e) {
			throw new CacheSavingException(e);
		}
	}
}
