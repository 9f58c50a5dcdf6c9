/*
 * Gathers the constants that request building shares with the request service: intent action
 * names, intent extra keys, reply keys with result codes, and, under Network, the path segments
 * and query parameter names of the remote API. RequestBuilder reads the Network values to compose
 * URLs and the top-level keys to fill the intents it sends to RequestService. All values are fixed
 * literals except the three banner type names, which are taken from the DefaultBannerSizes enum.
 */
package com.evsanex.api;

import com.evsanex.api.model.DefaultBannerSizes;

public final class Api {

	public static final int METHOD_GET              = 0;
	public static final int METHOD_POST             = 1;

	/**
	 * Action strings for request intents; RequestBuilder sets ACTION_SEND_REQUEST on every intent
	 * it creates.
	 */
	public static final String ACTION_SEND_REQUEST  = "sendRequest";
	public static final String ACTION_CANCEL_REQUEST = "cancelRequest";
	
	/**
	 * Intent extra keys: RequestBuilder stores an int from its counter under UNIQUE_ID, a URL
	 * under REQUEST_URL, a response class name under RESPONSE_TYPE and a boolean under USE_CACHE,
	 * while REQUEST_BODY carries an encoded form query for login and registration.
	 */
	public static final String UNIQUE_ID            = "uniqueId";
	public static final String REQUEST_URL          = "requestUrl";
	public static final String RESPONSE_TYPE        = "responseType";
	public static final String REQUEST_BODY         = "requestBody";
	public static final String USE_CACHE            = "useCache";
	public static final String USE_CACHE_ONLY_FOR_OFFLINE = "useCacheOnlyForOffline";
	public static final String METHOD               = "method";
	public static final String RESULT_RECEIVER      = "resultReceiver";

	/**
	 * Reply keys and result codes; the three codes are distinct powers of two, 1, 2 and 4.
	 */
	public static final class Response {
		public static final String RESPONSE_RESULT  = "responseResult";
		public static final String RESPONSE_OBJECT  = "responseObject";
		public static final String ERROR_MESSAGE    = "errorMessage";
		public static final String REQUEST_EXTRAS   = "requestExtras";

		public static final int RESULT_OK           = 1;
		public static final int RESULT_ERROR        = 2;
		public static final int RESULT_CANCEL       = 4;
	}

	public static final class Network {
		public static final class Categories {
			/**
			 * Values holding a slash, such as PRIMARY_CATEGORIES, span two segments and must be
			 * added with appendEncodedPath so the slash is not percent-encoded.
			 */
			public static final String PATH             = "categories";
			public static final String PRIMARY_CATEGORIES = "shps_books/menu";
			public static final String THUMBNAILS       = "thumbnails";
			public static final String PAGE             = "page";
		}

		public static final class Books {
			public static final String PATH             = "shps_books";
			public static final String SUBSCRIPTION_PATH = "shps_subscription_books";
			public static final String THUMBNAILS       = "thumbnails";
			public static final String DOWNLOAD         = "download";
			public static final String FRAGMENT         = "fragment";
			public static final String FRAGMENT_WITH_FORMAT         = "download-fragment";
			public static final String SORT_POPULARITY  = "popularity";
			public static final String SORT_NOVELTY     = "novelty";
			public static final String SORT_ORDER       = "order";
		}

		public static final class Banners {
			public static final String PATH_SINGLE_BANNER = "banner";
			public static final String PATH               = "banners";
			/**
			 * Banner type names are the enum constant names, so RequestBuilder can turn a chosen
			 * type back into its enum with DefaultBannerSizes.valueOf to read that type's sizes.
			 */
			public static final String WIDE   = DefaultBannerSizes.wide.name();
			public static final String MEDIUM = DefaultBannerSizes.medium.name();
			public static final String NARROW = DefaultBannerSizes.narrow.name();
		}

		public static final class Search {
			public static final String PATH = "shps_books/search";
			public static final String KEY_WORD = "s";
			public static final String PAGE = "page";
		}

		public static final class User {
			public static final String TEMP_USER        = "temp_username";
			public static final String EMAIL            = "email";
			public static final String PASSWORD         = "password";
			public static final String FACEBOOK_ID      = "facebook_id";
			public static final String PURCHASE_PATH    = "shps_books/purchase";
			public static final String SUBSCRIPTION_PURCHASE_PATH = "purchased-subscribe";
			public static final String BUNDLE_PURCHASE_PATH = "purchased-bundle";
			public static final String REGISTRATION_PATH = "signup";
			public static final String LOGIN_PATH       = "auth";
			public static final String PASSWORD_RESTORE_PATH = "request-password";
			public static final String USER_BOOKS_PATH  = "user_books";
			/**
			 * Parameter name under which the password restore request sends the email.
			 */
			public static final String USER_NAME        = "username";
		}

		public static final class Purchase {
			public static final String CHECK_PURCHASE_PATH = "check-purchase";
			public static final String PACKAGE_NAME        = "package_name";
			public static final String PRODUCT_ID          = "product_id";
			public static final String TOKEN               = "token";
		}
		
		public static final class Lang {
			/**
			 * Query parameter added by RequestBuilder.getUriBuilder when a language is stored and
			 * the caller asks for it.
			 */
			public static final String LANG = "lang";
		}
		
		public static final class PurchaseStat {
			/**
			 * Query parameter names for purchase reports; the builders that send them omit the
			 * lang parameter.
			 */
			public static final String COUNTRY = "country";
			public static final String VERSION = "version";
			public static final String PRICE = "price";
			public static final String CURRENCY_ID = "currency_id";
			public static final String RECEIPT_DATA = "receipt_data";
			public static final String SOLD_AT = "sold_at";
			public static final String LANGUAGE_ID = "language_id";
			public static final String TIME_INTERVAL= "time_interval";
			public static final String INFO = "info";
			public static final String IN_APP_PURCHASE_ID = "in_app_purchase_id";
			public static final String PLATFORM = "platform";
		}
	}
}
