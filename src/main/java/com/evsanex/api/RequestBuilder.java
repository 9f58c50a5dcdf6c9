/*
 * Builds the intents that ask RequestService to fetch API data, and the plain URL strings used for
 * images and downloads. Every URL starts from the andronum_api_url string resource, optionally
 * gains a lang query parameter, then path segments from Api.Network, the hash segment read from
 * the andronum_hash resource, and any query parameters; Uri.Builder keeps path and query apart, so
 * segments added after parameters still land in the path. Every public intent builder ends in
 * createBaseIntent, which sets the send action, URL, response class name, cache flag and a number
 * taken from the shared uniqueId counter.
 */
package com.evsanex.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.Uri.Builder;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.PurchaseConfirmResponse;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.api.model.BookInfo;
import com.evsanex.api.model.BooksList;
import com.evsanex.api.model.CategoriesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.DefaultBannerSizes;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.api.model.SortOrder;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.user.User;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class RequestBuilder {
	/**
	 * Fixed category thumbnail sizes; constructCategoryIconUrl maps the requested size onto one of
	 * them through getNearestSize.
	 */
	private static final List<Integer> IMAGE_SIZES = Arrays.asList(200, 400, 600, 800);

	/**
	 * Shared counter read and then incremented by each intent built, so the first intent gets 1
	 * and the next 2; it is public and static, so any caller can change it.
	 */
	public static int uniqueId = 1;

	/**
	 * Categories list, cached: the three-argument createBaseIntent sets useCache to true.
	 */
	public static final Intent getCategories(Context context) {
		Builder builder = getUriBuilder(context, true);
		builder.appendPath(Api.Network.Categories.PATH);
		addHash(builder, context);

		return createBaseIntent(context, builder.build().toString(), CategoriesList.class.getName());
	}

	public static Intent getCategoryIntent(Context context, String categoryId, int page,
										   boolean primary_categories, SortOrder sortOrder) {
		// A null sort order falls back to Popularity before its parameters are appended.
		if(sortOrder == null) sortOrder = SortOrder.Popularity;

		Builder builder = getUriBuilder(context, true);
		if (!primary_categories) {
			builder.appendPath(Api.Network.Categories.PATH);
		} else {
			// The primary path holds a slash, so it goes through appendEncodedPath; appendPath
			// would encode the slash as %2F and yield one segment.
			builder.appendEncodedPath(Api.Network.Categories.PRIMARY_CATEGORIES);
		}
		builder.appendPath(categoryId);
		addHash(builder, context);
		// Page 1 and below send no page parameter, so pages 0 and 1 produce the same URL.
		if (page > 1) {
			builder.appendQueryParameter(Api.Network.Categories.PAGE, String.valueOf(page));
		}

		sortOrder.appendSortOrder(builder);
		User.get().applyUserIdentity(builder);

		// Primary categories reply with a book list, other categories with category info; the
		// normal cache flag is off and USE_CACHE_ONLY_FOR_OFFLINE is set instead.
		Intent intent = createBaseIntent(context, builder.build().toString(),
				primary_categories ? BooksList.class.getName() : CategoryInfo.class.getName(), false);
		intent.putExtra(Api.Network.Categories.PAGE, page);
		intent.putExtra(Api.USE_CACHE_ONLY_FOR_OFFLINE, true);

		return intent;
	}

	public static final Intent getBookInfoIntent(Context context, int bookId) {
		Builder builder = getUriBuilder(context, true);
		builder.appendPath(Api.Network.Books.PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		addHash(builder, context);
		User.get().applyUserIdentity(builder);

		return createBaseIntent(context, builder.build().toString(), FullBookInfo.class.getName(), false);
	}

	/**
	 * Banners carry neither the hash segment nor the user identity, only the optional lang
	 * parameter.
	 */
	public static final Intent getBannersIntent(Context context) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Banners.PATH);

		return createBaseIntent(context, builder.build().toString(), BannersList.class.getName());
	}

	/**
	 * Path order is search path, hash, then search type, giving
	 * root/shps_books/search/hash/type?lang=..&s=..; the keyword is percent-encoded by
	 * appendQueryParameter.
	 */
	public static final Intent getSearchIntent(Context context, SearchType type, String keyWord, int page) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Search.PATH);
		addHash(builder, context);
		builder.appendEncodedPath(type.getParamName());
		builder.appendQueryParameter(Api.Network.Search.KEY_WORD, keyWord);
		if (page > 1) {
			builder.appendQueryParameter(Api.Network.Search.PAGE, String.valueOf(page));
		}
		User.get().applyUserIdentity(builder);

		return createBaseIntent(context, builder.build().toString(), BooksList.class.getName());
	}

	public static final Intent getRegistrationIntent(Context context, CredentialsManager credentialsManager) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.User.REGISTRATION_PATH);
		addHash(builder, context);
		credentialsManager.applyCreds(builder);

		// The query, credentials included, travels as the form body, never in the URL.
		Uri uri = builder.build();
		// Example: root/signup/hash?lang=en&temp_username=t&email=x&password=p becomes the URL
		// root/signup/hash and the body lang=en&temp_username=t&email=x&password=p, so lang moves
		// into the body too.
		Intent intent = createBaseIntent(context, uri.buildUpon().clearQuery().build().toString(), AuthResponse.class.getName(), false);
		intent.putExtra(Api.REQUEST_BODY, uri.getEncodedQuery());
		return intent;
	}

	/**
	 * Same URL and body split as registration, against the auth path.
	 */
	public static final Intent getLoginIntent(Context context, CredentialsManager credentialsManager) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.User.LOGIN_PATH);
		addHash(builder, context);
		credentialsManager.applyCreds(builder);

		// The query, credentials included, travels as the form body, never in the URL.
		Uri uri = builder.build();
		Intent intent = createBaseIntent(context, uri.buildUpon().clearQuery().build().toString(), AuthResponse.class.getName(), false);
		intent.putExtra(Api.REQUEST_BODY, uri.getEncodedQuery());
		return intent;
	}

	/**
	 * No hash segment; the email goes in the URL under the username parameter, and the reply is
	 * not cached.
	 */
	public static final Intent getPasswordRestoreIntent(Context context, String email) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.User.PASSWORD_RESTORE_PATH);
		builder.appendQueryParameter(Api.Network.User.USER_NAME, email);

		return createBaseIntent(context, builder.build().toString(), AuthResponse.class.getName(), false);
	}

	/**
	 * Uses the passed user rather than User.get(), and like category pages has the cache flag off
	 * with USE_CACHE_ONLY_FOR_OFFLINE set.
	 */
	public static final Intent getUserBooksIntent(Context context, User user, int page) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.User.USER_BOOKS_PATH);
		addHash(builder, context);
		if (page > 1) {
			builder.appendQueryParameter(Api.Network.Categories.PAGE, String.valueOf(page));
		}
		user.applyUserIdentity(builder);

		Intent intent = createBaseIntent(context, builder.build().toString(), BooksList.class.getName(), false);
		intent.putExtra(Api.USE_CACHE_ONLY_FOR_OFFLINE, true);

		return intent;
	}

	/**
	 * Uses the three-argument createBaseIntent, so this purchase request has useCache true.
	 */
	public static final Intent getBookPurchaseIntent(Context context, User user, int bookId) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.User.PURCHASE_PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		addHash(builder, context);
		user.applyUserIdentity(builder);

		return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
	}

	private static Intent createBaseIntentPost(Context context, String url, String responseType) {
		Intent intent = new Intent(context, RequestService.class);

		intent.setAction(Api.ACTION_SEND_REQUEST);
		intent.putExtra(Api.REQUEST_URL, url);
		intent.putExtra(Api.RESPONSE_TYPE, responseType);
		intent.putExtra(Api.REQUEST_BODY, 1);
		intent.putExtra(Api.UNIQUE_ID, uniqueId++);
		intent.putExtra(Api.USE_CACHE, true);

		return intent;
	}

	/**
	 * Purchase reports pass false to getUriBuilder, so no lang parameter; identProperty names the
	 * query parameter that carries sessionId, and price goes through String.valueOf(double), so
	 * 5.0 becomes "5.0".
	 */
	public static final Intent getBookPurchaseIntentNew(Context context, String sessionId,
		String identProperty, int bookId, double price, int currencyId) {

		Builder builder = getUriBuilder(context, false);
		builder.appendEncodedPath(Api.Network.User.PURCHASE_PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		builder.appendQueryParameter(Api.Network.PurchaseStat.VERSION, AndroidUtils.getPackageVersion(context));
		builder.appendQueryParameter(Api.Network.PurchaseStat.PRICE, String.valueOf(price));
		builder.appendQueryParameter(Api.Network.PurchaseStat.CURRENCY_ID, String.valueOf(currencyId));
		builder.appendQueryParameter(identProperty, sessionId);
		builder.appendQueryParameter(Api.Network.PurchaseStat.PLATFORM, String.valueOf(2));
		addHash(builder, context);

		return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
	}

	/**
	 * Besides receipt, sale time and time interval, this also sends the current language id and
	 * country.
	 */
	public static final Intent getPurchaseSubscriptionIntentNew(Context context, String sessionId,
																String identProperty, String receiptData,
																double price, int currencyId, String soldAt, int timeInterval) {
		
		Builder builder = getUriBuilder(context, false);
		builder.appendEncodedPath(Api.Network.User.SUBSCRIPTION_PURCHASE_PATH);
		builder.appendQueryParameter(Api.Network.PurchaseStat.RECEIPT_DATA, receiptData);
		builder.appendQueryParameter(Api.Network.PurchaseStat.VERSION, AndroidUtils.getPackageVersion(context));
		builder.appendQueryParameter(Api.Network.PurchaseStat.PRICE, String.valueOf(price));
		builder.appendQueryParameter(Api.Network.PurchaseStat.CURRENCY_ID, String.valueOf(currencyId));
		builder.appendQueryParameter(Api.Network.PurchaseStat.SOLD_AT, soldAt);
		builder.appendQueryParameter(Api.Network.PurchaseStat.LANGUAGE_ID, AndroidUtils.getCurrentLanguageId());
		builder.appendQueryParameter(Api.Network.PurchaseStat.COUNTRY, AndroidUtils.getCurrentCountry());
		builder.appendQueryParameter(identProperty, sessionId);
		builder.appendQueryParameter(Api.Network.PurchaseStat.TIME_INTERVAL, String.valueOf(timeInterval));
		builder.appendQueryParameter(Api.Network.PurchaseStat.PLATFORM, String.valueOf(2));
		addHash(builder, context);
		
		return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
	}
	
	public static final Intent getBundlePurchaseIntent(Context context, String sessionId, String identProperty, 
			String receiptData, String soldAt, int currencyId, double price, String info) {
		Builder builder = getUriBuilder(context, false);
		builder.appendEncodedPath(Api.Network.User.BUNDLE_PURCHASE_PATH);
		// The receipt data goes out under the in_app_purchase_id parameter.
		builder.appendQueryParameter(Api.Network.PurchaseStat.IN_APP_PURCHASE_ID, receiptData);
		builder.appendQueryParameter(Api.Network.PurchaseStat.SOLD_AT, soldAt);
		builder.appendQueryParameter(Api.Network.PurchaseStat.COUNTRY, AndroidUtils.getCurrentCountry());
		builder.appendQueryParameter(Api.Network.PurchaseStat.INFO, info);
		builder.appendQueryParameter(Api.Network.PurchaseStat.LANGUAGE_ID, AndroidUtils.getCurrentLanguageId());
		builder.appendQueryParameter(Api.Network.PurchaseStat.VERSION, AndroidUtils.getPackageVersion(context));
		builder.appendQueryParameter(Api.Network.PurchaseStat.PRICE, String.valueOf(price));
		builder.appendQueryParameter(Api.Network.PurchaseStat.CURRENCY_ID, String.valueOf(currencyId));
		builder.appendQueryParameter(identProperty, sessionId);
		builder.appendQueryParameter(Api.Network.PurchaseStat.PLATFORM, String.valueOf(2));
		addHash(builder, context);

		return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
	}

	/**
	 * Sends this app's package name with the product id and token; not cached.
	 */
	public static Intent getPurchaseConfirmIntent(Context context, String productId, String token) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Purchase.CHECK_PURCHASE_PATH);
		addHash(builder, context);
		builder.appendQueryParameter(Api.Network.Purchase.PACKAGE_NAME, context.getPackageName());
		builder.appendQueryParameter(Api.Network.Purchase.PRODUCT_ID, productId);
		builder.appendQueryParameter(Api.Network.Purchase.TOKEN, token);

		return createBaseIntent(context, builder.build().toString(), PurchaseConfirmResponse.class.getName(), false);
	}

	/**
	 * Default variant with the cache flag set to true.
	 */
	public static final Intent createBaseIntent(Context context, String url, String responseType) {
		return createBaseIntent(context, url, responseType, true);
	}

	public static final Intent createBaseIntent(Context context, String url, String responseType, boolean useCache) {
		Intent intent = new Intent(context, RequestService.class);

		intent.setAction(Api.ACTION_SEND_REQUEST);
		intent.putExtra(Api.REQUEST_URL, url);
		intent.putExtra(Api.RESPONSE_TYPE, responseType);
		// Post-increment: this intent gets the current value and the counter moves on by one.
		intent.putExtra(Api.UNIQUE_ID, uniqueId++);
		intent.putExtra(Api.USE_CACHE, useCache);

		return intent;
	}

	/**
	 * Resulting shape: root/categories/id/thumbnails/hash/size?lang=.., with the size taken from
	 * IMAGE_SIZES.
	 */
	public static String constructCategoryIconUrl(Context context, CategoryInfo categoryInfo, int iconSize) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Categories.PATH);
		builder.appendEncodedPath(categoryInfo.getId());
		builder.appendEncodedPath(Api.Network.Categories.THUMBNAILS);
		addHash(builder, context);
		builder.appendEncodedPath(String.valueOf(getNearestSize(IMAGE_SIZES, iconSize)));

		return builder.build().toString();
	}

	/**
	 * Same shape as category icons, but the size is chosen among the book's own cover sizes rather
	 * than IMAGE_SIZES.
	 */
	public static String constructBookIconUrl(Context context, BookInfo bookInfo, int iconSize) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Books.PATH);
		builder.appendEncodedPath(String.valueOf(bookInfo.getId()));
		builder.appendEncodedPath(Api.Network.Books.THUMBNAILS);
		addHash(builder, context);
		builder.appendEncodedPath(String.valueOf(getNearestSize(bookInfo.getAvailableCoverSizes(), iconSize)));

		return builder.build().toString();
	}

	public static String constructBannerImageUrl(Context context, Banner banner, int imageSize) {
		Builder builder = getUriBuilder(context, true);
        // Banner URLs skip the hash: root/banner/type/id/size.
        String bannerType = getAppropriateBannerType(context);

        builder.appendEncodedPath(Api.Network.Banners.PATH_SINGLE_BANNER);
        builder.appendEncodedPath(bannerType);
        builder.appendEncodedPath(String.valueOf(banner.getId()));

		// valueOf works because the banner type strings are DefaultBannerSizes constant names; the
		// size is chosen among that type's sizes.
		List<Integer> sizes = DefaultBannerSizes.valueOf(bannerType).getSizes();
		builder.appendEncodedPath(String.valueOf(getNearestSize(sizes, imageSize)));

		return builder.build().toString();
	}

	public static String constructBookUrl(Context context, User user, int bookId, String format) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Books.PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		builder.appendEncodedPath(Api.Network.Books.DOWNLOAD);
		addHash(builder, context);
		// The format follows the hash as the last path segment, then user identity parameters are
		// added.
		builder.appendEncodedPath(format);
		user.applyUserIdentity(builder);

		return builder.build().toString();
	}

	public static String constructBookUrlForSubscription(Context context, User user, int bookId, String format, String subscriptionToken) {
		Builder builder = getUriBuilder(context, true);
		// Same layout as constructBookUrl under the subscription books path.
		builder.appendEncodedPath(Api.Network.Books.SUBSCRIPTION_PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		builder.appendEncodedPath(Api.Network.Books.DOWNLOAD);
		addHash(builder, context);
		builder.appendEncodedPath(format);
		user.applyUserIdentity(builder);

		return builder.build().toString();
	}

	/**
	 * Fragment without a format segment: root/shps_books/id/fragment/hash.
	 */
	public static String constructFragmentUrlTxt(Context context, int bookId) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Books.PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		builder.appendEncodedPath(Api.Network.Books.FRAGMENT);
		addHash(builder, context);

		return builder.build().toString();
	}

	public static String constructFragmentUrl(Context context, int bookId, String format) {
		Builder builder = getUriBuilder(context, true);
		builder.appendEncodedPath(Api.Network.Books.PATH);
		builder.appendEncodedPath(String.valueOf(bookId));
		builder.appendEncodedPath(Api.Network.Books.FRAGMENT_WITH_FORMAT);
		addHash(builder, context);
		builder.appendEncodedPath(format);

		return builder.build().toString();
	}

    /**
     * Phones always get narrow banners; on other devices portrait gets medium and any other
     * orientation, undefined included, gets wide.
     */
    public static String getAppropriateBannerType(Context context) {
        Resources res = context.getResources();

        if (res.getBoolean(R.bool.is_phone)) {
			return Api.Network.Banners.NARROW;
        }

        boolean isPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		return (isPortrait ? Api.Network.Banners.MEDIUM : Api.Network.Banners.WIDE);
    }

	/**
	 * Adds only user identity to the given URL, keeping its existing query; no lang or hash is
	 * added, and the request is cached.
	 */
	public static Intent getSimpleUrlIntent(Context context, String requestUrl, String responseType) {
		Uri uri = Uri.parse(requestUrl);
		Builder builder = uri.buildUpon();
		User.get().applyUserIdentity(builder);

		return createBaseIntent(context, builder.build().toString(), responseType, true);
	}

	public static int getNearestSize(List<Integer> values, int value) {
		return Utils.getNearestValue(values, value, Utils.IntegerMapper.get());
	}

	/**
	 * The lang parameter is added only when a language has been stored and useLang is true.
	 */
	private static Uri.Builder getUriBuilder(Context context, boolean useLang) {
		Builder builder = Uri.parse(context.getString(R.string.andronum_api_url)).buildUpon();
		String lang = LanguageManager.get().getLastStoredLang();
		if(lang != null && useLang) {
			builder.appendQueryParameter(Api.Network.Lang.LANG, lang);
		}
		return builder;
	}

	private static void addHash(Builder builder, Context context) {
		// The resource string is inserted as an already-encoded segment, used exactly as stored.
		builder.appendEncodedPath(getHash(context));
	}

	private static String getHash(Context context) {
		final String encodedHash = context.getString(R.string.andronum_hash);
		return encodedHash;
	}
}
