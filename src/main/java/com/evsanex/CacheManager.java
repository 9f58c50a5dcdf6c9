/*
 * Keeps a revision id and a revision date for each URL in a private preferences file, using the
 * URL and "date" + URL as keys. A URL with nothing stored reads as revision 0 and the epoch date.
 */
package com.evsanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class CacheManager {
	private static SharedPreferences preferences;

	static {
		// This runs on first use of the class, which must come after HLApplication has set its
		// instance.
		preferences = HLApplication.get().getSharedPreferences("cache_pref", Context.MODE_PRIVATE);
	}

	public static long getRevisionForUrl(String url) {
		return preferences.getLong(url, 0L);
	}

	public static Date getRevisionDate(String url) {
		return new Date(preferences.getLong("date" + url, 0L));
	}

	public static void storeRevisionInfo(String url, Date date, long revisionId) {
		preferences.edit()
				.putLong(url, revisionId)
				.putLong("date" + url, date.getTime())
				.apply();
	}
}
