package com.evsanex.api.model;

import android.net.Uri;

import com.evsanex.api.Api;

/**
 * Order of a category's books, sent as the "order" query parameter.
 */
public enum SortOrder {
	Popularity(Api.Network.Books.SORT_POPULARITY),
	Novelty(Api.Network.Books.SORT_NOVELTY);

	private final String paramValue;

	SortOrder(String paramValue) {
		this.paramValue = paramValue;
	}

	public void appendSortOrder(Uri.Builder builder) {
		builder.appendQueryParameter(Api.Network.Books.SORT_ORDER, paramValue);
	}
}
