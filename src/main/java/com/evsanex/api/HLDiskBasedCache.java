/*
 * A Volley DiskBasedCache whose keys pass through MigrationHack.processUrl and whose key suffixes
 * steer reads: while AndroidUtils.hasConnection reports a connection, keys ending
 * "_only_for_offline" or "_force_inet" always miss.
 */
package com.evsanex.api;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.evsanex.HLApplication;
import com.evsanex.download.MigrationHack;
import com.evsanex.utils.AndroidUtils;

import java.io.File;

class HLDiskBasedCache extends DiskBasedCache {



	public HLDiskBasedCache(File appCacheDir) {
		// 5 * 1024 * 1024 = 5,242,880 bytes on disk at most.
		super(appCacheDir, 5 * 1024 * 1024);
	}

	@Override
	public synchronized void put(String key, Cache.Entry entry) {
		// A "_force_inet" response is stored without the suffix, so a later lookup by the plain
		// key finds it.
		super.put(storedKey(key), entry);
	}

	@Override
	public synchronized Cache.Entry get(String key) {
		boolean hasConnection = AndroidUtils.hasConnection(HLApplication.get());
		if (key != null && key.endsWith("_only_for_offline") && hasConnection) {
			return null;
		}
		else if (key != null && key.endsWith("_force_inet") && hasConnection) {
			return null;
		}

		return super.get(storedKey(key));
	}

	/** The key an entry is stored under: the processed address without the force-internet suffix. */
	private static String storedKey(String key) {
		key = MigrationHack.processUrl(key);
		if (key != null && key.endsWith("_force_inet")) {
			key = key.replace("_force_inet", "");
		}
		return key;
	}

	@Override public File getFileForKey(String key) {
		key = MigrationHack.processUrl(key);
		return super.getFileForKey(key);
	}
}
