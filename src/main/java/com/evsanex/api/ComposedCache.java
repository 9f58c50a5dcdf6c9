/*
 * Implements Volley's Cache by giving each base URL its own HLDiskBasedCache, the base URL being
 * the key cut at its last "{*+-_-+*}" marker with the query removed. Each operation derives that
 * base URL, gets or lazily creates the matching store through getCache and forwards the call;
 * initialize and clear do nothing here, and clearCacheForUrl empties one store.
 */
package com.evsanex.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.evsanex.HLApplication;
import com.evsanex.download.MigrationHack;
import com.evsanex.utils.IoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ComposedCache implements Cache {

	private Map<String, DiskBasedCache> cacheMap;

	public ComposedCache() {
		cacheMap = new HashMap<String, DiskBasedCache>();
	}

	@Override public void initialize() { }
	@Override public void clear() { }

	@Override
	public Cache.Entry get(String key) {
		String baseUrl = getBaseUrl(key);
		DiskBasedCache cache = getCache(baseUrl);
		return cache.get(key);
	}

	@Override
	public void put(String key, Cache.Entry entry) {
		String baseUrl = getBaseUrl(key);
		DiskBasedCache cache = getCache(baseUrl);

		cache.put(key, entry);
	}

	@Override
	public void invalidate(String key, boolean fullExpire) {
		String baseUrl = getBaseUrl(key);
		DiskBasedCache cache = getCache(baseUrl);

		cache.invalidate(key, fullExpire);
	}

	@Override
	public void remove(String key) {
		String baseUrl = getBaseUrl(key);
		DiskBasedCache cache = getCache(baseUrl);

		cache.remove(key);
	}

	public void clearCacheForUrl(String baseUrl) {
		DiskBasedCache cache = getCache(baseUrl);
		cache.clear();
	}

	/**
	 * Synchronized so the check-then-create on the plain HashMap runs for one caller at a time and
	 * each processed URL gets a single store.
	 */
	private synchronized DiskBasedCache getCache(String url) {
		final String processedUrl = MigrationHack.processUrl(url);
		DiskBasedCache cache = cacheMap.get(processedUrl);
		if (cache == null) {
			final File oldCacheDir = new File(HLApplication.get().getCacheDir(),
			  createKeyForUrl(url));
			final File cacheDir = new File(HLApplication.get().getDir("api",  // 0 is for private mode
			  Context.MODE_PRIVATE), createKeyForUrl(url));

			// A directory left under the app cache dir is renamed into the private "api"
			// directory, then passed to IoUtils.removeDirectory.
			if (oldCacheDir.exists()) {
				// Apply migration
				oldCacheDir.renameTo(cacheDir);
				IoUtils.removeDirectory(oldCacheDir);
			}
			cache = new HLDiskBasedCache(cacheDir);
			cache.initialize();
			cacheMap.put(processedUrl, cache);
		}

		return cache;
	}

	private String createKeyForUrl(String url) {
		return "cacheDir_" + getHashForUrl(MigrationHack.processUrl(url));
	}

	/**
	 * Example: "abcd" splits at 2 into "ab" (hash 3105) and "cd" (hash 3169), giving "31053169".
	 */
	private static String getHashForUrl(final String s) {
		final int mid = s.length() / 2;
		String s1 = s.substring(0, mid);
		String s2 = s.substring(mid);
		return String.valueOf(s1.hashCode()) + String.valueOf(s2.hashCode());
	}

	private static String getBaseUrl(String url) {
		// The key must contain the marker; otherwise lastIndexOf gives -1 and substring throws.
		url = url.substring(0, url.lastIndexOf("{*+-_-+*}"));
		Uri uri = Uri.parse(url);
		uri = uri.buildUpon().clearQuery().build();
		return uri.toString();
	}
}
