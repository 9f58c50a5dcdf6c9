package com.evsanex.fragments.library;

/**
 * Kiosk search kinds. The parameter name is the path segment of the search request.
 */
public enum SearchType {
    All("all"),
    Title("title"),
    Author("author"),
    Tag("tag");

    private final String paramName;

    SearchType(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }
}
