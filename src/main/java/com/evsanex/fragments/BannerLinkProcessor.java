/*
 * Turns banner URLs into app actions: links with the app's own scheme become book or category
 * commands, http and https links open externally, and anything else is ignored. createBookUrl
 * builds the matching link for a book.
 */
package com.evsanex.fragments;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BookInfo;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.fragments.library.adapter.BannerViewHolder;

public class BannerLinkProcessor implements BannerViewHolder.OnBannerClickListener {
	public static final String LOG_TAG = "BannerLinkProcessor";
	private static final String SCHEME = "homlib";

	private final LibraryFragmentCallback callback;

	public BannerLinkProcessor(LibraryFragmentCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onBannerClick(Banner banner) {
		handleBannerOpen(banner);
		Log.d(LOG_TAG, "onBannerClick");
	}

	public void handleBannerOpen(Banner banner) {
		String url = banner.getUrl();
		handleBannerUrl(url);
	}

	public void handleBannerUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		// The scheme match ignores case; a URL with no scheme has a null scheme and does nothing.
		if (SCHEME.equalsIgnoreCase(scheme)) {
			handleBannerCommand(uri);
		} else if (scheme != null && scheme.toLowerCase().startsWith("http")) {
			callback.openExternalLink(url);
		}
	}

	public void handleBannerCommand(Uri uri) {
		String host = uri.getHost();

		if ("openBook".equalsIgnoreCase(host)) {
			String bookId = uri.getQueryParameter("id");
			if (!TextUtils.isEmpty(bookId)) {
				// A non-numeric id makes Integer.valueOf throw NumberFormatException.
				callback.openBook(Integer.valueOf(bookId));
			}
		} else if ("openCategory".equalsIgnoreCase(host)) {
			String id = uri.getQueryParameter("id");
			String lang = uri.getQueryParameter("lang");
			// id and lang are passed as null when missing.
			callback.openEvsaNexCategory(id, lang);
		}
	}


	public static String createBookUrl(BookInfo book) {
		Uri uri = new Uri.Builder()
				.scheme(SCHEME)
				.authority("openBook")
				.appendQueryParameter("id", String.valueOf(book.getId()))
				.build();
		return uri.toString();
	}
}
