/*
 * Holds the fixed strings the HL request code uses: the intent extra key that marks a revisioned
 * request, and the path segments that HLRequestBuilder appends after the base API URL to pick each
 * endpoint.
 */
package com.evsanex.api.evsanex;

/**
 * All constants related to HL api parameters should be here
 */
public final class HLApi {
    /**
     * Intent extra that marks a revisioned request. RequestService reads it.
     */
    public static final String REVISIONED_REQUEST = "revisionedRequest";

    /**
     * Each nested class names one endpoint; its PATH is appended as a path segment, and Search
     * also gives the query parameter key for the search text.
     */
    public static final class Network {
        public static final class TrackingPurchased {
            public static final String PATH = "ru/shps_books/purchase";
        }

        public static final class DownloadAll {
            public static final String PATH = "books/all";
        }

        public static final class Banners {
            public static final String PATH = "banners";
        }

        public static final class Categories {
            public static final String PATH = "categories_list";
        }

        public static final class Authors {
            public static final String PATH = "authors_list";
        }

        public static final class Books {
            public static final String PATH = "author_books";
        }

        public static final class Search {
            public static final String PATH = "search_books";
            public static final String QUERY = "s";
        }

        public static final class Languages {
            public static final String PATH = "languages_list";
        }
    }

    /**
     * HLRequestBuilder.createBookUrl appends the author id and then the book id after this
     * segment.
     */
    public static final class Share {
        public static final String PATH = "read";
    }
}
