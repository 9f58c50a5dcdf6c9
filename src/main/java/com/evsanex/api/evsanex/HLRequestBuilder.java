/*
 * Builds the URLs for the HL API and wraps most of them in Intents aimed at RequestService. Each
 * builder starts from the base URL string resource and appends the endpoint path, then usually the
 * hash resource as the next segment, then its own segments and an optional page parameter.
 * createBaseIntent adds the extras RequestService reads: URL, response class name, a unique id,
 * the cache flag and the revisioned flag. The image and share helpers return plain URL strings
 * instead of Intents.
 */
package com.evsanex.api.evsanex;

import static com.evsanex.api.evsanex.HLApi.REVISIONED_REQUEST;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.Api;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.RequestService;
import com.evsanex.api.evsanex.HLApi.Network;
import com.evsanex.api.evsanex.HLApi.Share;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.ImageInfo;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.model.AllFilesResponse;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.api.model.DefaultBannerSizes;

public final class HLRequestBuilder {
    public static final Intent getLanguagesIntent(final Context context) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendPath(Network.Languages.PATH);
        addHash(uriBuilder, context);

        return createBaseIntent(context, uriBuilder.build().toString(), LanguagesList.class.getName());
    }

    /**
     * The language goes through appendEncodedPath, so it is not percent-encoded and any slash in
     * it adds extra segments; the same holds for the ids and type strings in the other builders.
     */
    public static final Intent getCategoriesIntent(final Context context, final String language, int page) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendPath(Network.Categories.PATH);
        addHash(uriBuilder, context);

        uriBuilder.appendEncodedPath(language);

        // Page 1 or lower leaves the parameter out, so page 0 and page 1 give the same URL; page 2
        // adds ?page=2.
        if (page > 1) {
            uriBuilder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(context, uriBuilder.build().toString(), CategoriesList.class.getName());
    }

    public static final Intent getBooksIntent(final Context context, final String authorId,
                                              final String categoryId, String sectionId, int page) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendPath(Network.Books.PATH);
        addHash(uriBuilder, context);

        // After the hash, the segments come in the order author, category, section.
        uriBuilder.appendEncodedPath(authorId)
                .appendEncodedPath(categoryId)
                .appendEncodedPath(sectionId);

        if (page > 1) {
            uriBuilder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(context, uriBuilder.build().toString(), BooksList.class.getName());
    }

    public static final Intent getAuthorsIntent(final Context context, final String categoryId,
                                                final String sectionId, int page) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendPath(Network.Authors.PATH);
        addHash(uriBuilder, context);

        uriBuilder.appendEncodedPath(categoryId)
                .appendEncodedPath(sectionId);
        if (page > 1) {
            uriBuilder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(context, uriBuilder.build().toString(), AuthorsList.class.getName());
    }

    /**
     * Unlike the other list endpoints, no hash segment is added here.
     */
    public static final Intent getBannersIntent(final Context context) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendEncodedPath(Network.Banners.PATH);
        return createBaseIntent(context, uriBuilder.build().toString(), BannersList.class.getName());
    }

    public static String constructBannerImageUrl(final Context context, final Banner banner, final int size) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        final String appropriateBannerType = RequestBuilder.getAppropriateBannerType(context);

        uriBuilder.appendEncodedPath("banner")
                .appendEncodedPath(appropriateBannerType)
                .appendEncodedPath(String.valueOf(banner.getId()));
        // valueOf throws IllegalArgumentException if the banner type string names no
        // DefaultBannerSizes constant; otherwise the last segment is whatever
        // RequestBuilder.getNearestSize returns for that constant's sizes and the requested size.
        final DefaultBannerSizes bannerSize = DefaultBannerSizes.valueOf(appropriateBannerType);
        uriBuilder.appendEncodedPath(String.valueOf(RequestBuilder.getNearestSize(bannerSize.getSizes(), size)));

        return uriBuilder.build().toString();
    }

    public static final Intent getSearchIntent(final Context context, final String searchType,
                                               final String query, int page) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendPath(Network.Search.PATH);
        addHash(uriBuilder, context);

        uriBuilder.appendEncodedPath(searchType);
        // Unlike the search type segment, the query goes through appendQueryParameter, so it is
        // percent-encoded, under the key s.
        uriBuilder.appendQueryParameter(Network.Search.QUERY, query);
        if (page > 1) {
            uriBuilder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(context, uriBuilder.build().toString(), BooksList.class.getName());
    }

    public static Intent getDownloadAllIntent(final Context context, final String language,
                                              final String type, final String storage) {
        final Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendEncodedPath(Network.DownloadAll.PATH);
        addHash(uriBuilder, context);

        // The segment order is storage, language, type, which differs from the parameter order.
        uriBuilder.appendEncodedPath(storage)
                .appendEncodedPath(language)
                .appendEncodedPath(type);

        return createBaseIntent(context, uriBuilder.build().toString(), AllFilesResponse.class.getName());
    }

    public static final Intent createBaseIntent(final Context context, final String url, final String type) {
        // The single-overload form turns caching on, which is what every builder above uses.
        return createBaseIntent(context, url, type, true);
    }

    public static final Intent createBaseIntent(final Context context, final String url, final String type,
                                                final boolean useCache) {
        final Intent intent = new Intent(context, RequestService.class);
        // No request body or result receiver is set: RequestService issues a GET when the body
        // extra is empty or absent, and it sends the result to the receiver in
        // Api.RESULT_RECEIVER, which the caller must add before starting the service.
        intent.setAction(Api.ACTION_SEND_REQUEST);
        intent.putExtra(Api.REQUEST_URL, url);
        intent.putExtra(Api.RESPONSE_TYPE, type);
        // The post-increment hands out the current value of the static counter in RequestBuilder
        // and advances it; RequestService keys its pending-request map and cancellations by this
        // id.
        intent.putExtra(Api.UNIQUE_ID, RequestBuilder.uniqueId++);
        intent.putExtra(Api.USE_CACHE, useCache);
        // Always true here, so every intent built by this class asks RequestService for a
        // revisioned request.
        intent.putExtra(REVISIONED_REQUEST, true);
        return intent;
    }

    private static Uri.Builder getUriBuilder(final Context context) {
        // The base URL is re-read from resources and parsed on each call, so each builder gets a
        // fresh Uri.Builder.
        return Uri.parse(context.getString(R.string.hl_api_url)).buildUpon();
    }

    private static void addHash(final Uri.Builder uriBuilder, final Context context) {
        uriBuilder.appendEncodedPath(getHash(context));
    }

    /**
     * The URL is the image's own prefix plus one size segment, without the API base URL or hash.
     */
    public static String constructIconUrl(final ImageInfo imageInfo, final int size) {
        final Uri.Builder uriBuilder = Uri.parse(imageInfo.getPrefix()).buildUpon();
        uriBuilder.appendEncodedPath(String.valueOf(RequestBuilder.getNearestSize(imageInfo.getSizes(), size)));
        return uriBuilder.build().toString();
    }

    private static String getHash(final Context context) {
        return context.getString(R.string.evsanex_hash);
    }

    public static String createBookUrl(final Book book) {
        // The application context is used because no Context is passed in; book.getAuthor() must
        // be non-null, or this throws NullPointerException.
        final Uri.Builder builder = getUriBuilder(HLApplication.get());
        builder.appendPath(Share.PATH)
                .appendEncodedPath(book.getAuthor().getId())
                .appendEncodedPath(book.getId());
        return builder.build().toString();
    }
}
