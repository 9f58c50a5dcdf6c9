package com.evsanex.fragments.library;

public interface SearchInterface {
    /**
     * A suggestion search starts a fresh screen stack; any other search is stacked over the
     * current screen.
     */
    void doSearch(SearchType searchType, String keyword, boolean isSuggestionFlow);
}
