package com.evsanex.api;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.evsanex.HLApplication;
import com.evsanex.download.MigrationHack;
import com.evsanex.utils.AndroidUtils;

import java.io.File;

class HLDiskBasedCache extends DiskBasedCache {



	public HLDiskBasedCache(File appCacheDir) {
		super(appCacheDir, 5 * 1024 * 1024);
	}

	@Override
	public synchronized void put(String key, Cache.Entry entry) {
		key = MigrationHack.processUrl(key);
		if (key.endsWith("_force_inet")) {
			key = key.replace("_force_inet", "");
		}
		super.put(key, entry);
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

		key = MigrationHack.processUrl(key);
		if (key != null && key.endsWith("_force_inet")) {
			key = key.replace("_force_inet", "");
		}
		Cache.Entry entry = super.get(key);

		return entry;
	}

	@Override public File getFileForKey(String key) {
		key = MigrationHack.processUrl(key);
		File file = super.getFileForKey(key);
		return file;
	}
}
