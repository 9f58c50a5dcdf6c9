package com.evsanex.fragments.library;

import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;

/**
 * Navigation that library screens ask of their host activity.
 */
public interface LibraryFragmentCallback {
    void openCategory(CategoryInfo categoryInfo);

    /**
     * auditingOpeningSource names the screen the category was opened from; it may be null.
     */
    void openCategory(CategoryInfo categoryInfo, String auditingOpeningSource);

    void openBook(FullBookInfo bookInfo);

    void openBook(int bookId);

    void openEvsaNexCategory(String categoryId, String lang);

    void openExternalLink(String url);

    void goToMainPage();

    void closeCurrentScreen();

    void showEvsaNex();

    void showSearch();

    void showLangChooser();

    void showMarketFragment();
}
