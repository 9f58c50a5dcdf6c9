/*
 * Runs the library main screen. Layouts that have the language button get fixed child panes for
 * banners, categories, authors, books and author info; other layouts, treated as phones, swap
 * single fragments into an inner container. On a fresh start, onResume shows the start screen at
 * once if a language is stored, and always requests the language list, which refreshes the
 * language count or, when nothing is stored, picks the device language or the first listed one.
 * Child callbacks then chain category, authors and books. The selected category and section decide
 * whether the download-all control shows, and purchase events re-run category selection.
 */
package com.evsanex.hlscreens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.RequestFragment;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.hlscreens.downloadall.DownloadAllConfirmDialog;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper;
import com.evsanex.hlscreens.main.AuthorInfoFragment;
import com.evsanex.hlscreens.main.authors.AuthorsFragment;
import com.evsanex.hlscreens.main.authors.AuthorsPhoneFragment;
import com.evsanex.hlscreens.main.banner.BannersFragment;
import com.evsanex.hlscreens.main.books.BooksFragment;
import com.evsanex.hlscreens.main.categories.CategoriesFragment;
import com.evsanex.hlscreens.main.categories.PaidCategoryFragment;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.hlscreens.main.search.SearchFragment;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.Utils;
import com.evsanex.view.DownloadAllControl;
import com.evsanex.view.ModeControl;

/**
 * Home Library main screen
 */

public class EvsaNexFragment extends RequestFragment implements LanguagesListFragment.Callback,
        CategoriesFragment.Callback,
        AuthorsPhoneFragment.Callback,
        BooksFragment.Callback,
        HLBaseBooksFragment.Callback,
        DownloadAllConfirmDialog.DownloadDialogListener {

    public static final String LOG_TAG = "EvsaNexFragment";

    /**
     * Tags let the child fragment manager find restored panes after recreation instead of adding
     * duplicates.
     */
    public static final String CATEGORIES_FRAGMENT = "categoriesFragment";
    public static final String AUTHORS_FRAGMENT = "authorsFragment";
    public static final String BOOKS_FRAGMENT = "booksFragment";
    public static final String AUTHOR_INFO_FRAGMENT = "authorInfoFragment";
    public static final String AUTHORS_PHONE = "authorsPhone";
    public static final String PAID_CATEGORY_FRAGMENT = "paidCategoryFragment";

    /**
     * Saved-state key for whether the dim panel was visible, restored in onViewCreated.
     */
    public static final String DIM_VISIBLE = "DIM_VISIBLE";
    /**
     * Request id that ties runLangRequest to langListListener through registerListener in
     * onCreate.
     */
    private static final int LANG_REQUEST = 1;

    /**
     * Request code matched in onRequestPermissionsResult; a single denied result finishes the host
     * activity.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;
    /**
     * Argument keys written by the two-argument newInstance and read back in onCreate.
     */
    public static final String PENDING_CATEGORY = "PENDING_CATEGORY";
    public static final String PENDING_LANG = "PENDING_LANG";

    /**
     * Category to open once categories load; onCategoriesLoaded clears it after one lookup, so
     * later loads fall back to the first category.
     */
    @Nullable
    private String pendingCategoryId;

    @Nullable
    private String pendingLang;

    /**
     * These four panes are only set when the layout has the language button; otherwise they stay
     * null, and isPhone relies on categoriesFragment being null.
     */
    private BooksFragment booksFragment;
    private AuthorInfoFragment authorInfoFragment;
    private CategoriesFragment categoriesFragment;
    private AuthorsFragment authorsFragment;

    private View progressContainer;
    /**
     * True only when created without saved state; onResume consumes it so the start screen and
     * language request run once per fresh creation, not after rotation.
     */
    private boolean firstStart;
    private View popupDimPanel;
    private TextView langButton;
    private ToolbarActivityInterface callback;

    private DownloadAllControl downloadAllControl;

    /**
     * Shared helper asked whether a category, section and language combination is already
     * downloaded or in progress.
     */
    private DownloadAllHelper downloadAllHelper = DownloadAllHelper.get();

    /**
     * Set only in onSectionSelected; the download-all control needs both this and currentSection
     * to be non-null.
     */
    @Nullable
    private Category currentCategory;

    @Nullable
    private Category paidCategory;

    @Nullable
    private Section currentSection;
    private LibraryFragmentCallback libraryFragmentCallback;

    /**
     * Registered in onResume and removed in onPause, so back-stack changes recheck the control
     * only while the fragment is resumed.
     */
    private final FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            checkDownloadAllControl();
        }
    };

    /**
     * Listener is added in onAttach and removed in onDetach, so purchase events reach this
     * fragment only while attached.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    public static EvsaNexFragment newInstance() {
        return new EvsaNexFragment();
    }

    /**
     * categoryId may be null; a non-null langCode is stored as the last language in onCreate
     * before any view exists.
     */
    public static EvsaNexFragment newInstance(@Nullable String categoryId, String langCode) {
        EvsaNexFragment fragment = new EvsaNexFragment();

        Bundle arguments = new Bundle();
        arguments.putString(PENDING_CATEGORY, categoryId);
        arguments.putString(PENDING_LANG, langCode);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts expect the host activity to implement these interfaces; otherwise attaching
        // throws ClassCastException.
        callback = (ToolbarActivityInterface) activity;
        libraryFragmentCallback = (LibraryFragmentCallback)activity;

        purchaseManager.addListener(purchaseStatusListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        purchaseManager.removeListener(purchaseStatusListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstStart = savedInstanceState == null;

        // Registered before any runLangRequest call so the language result reaches
        // langListListener.
        registerListener(LANG_REQUEST, LanguagesList.class, langListListener);

        if (getArguments() != null) {
            pendingCategoryId = getArguments().getString(PENDING_CATEGORY);
            pendingLang = getArguments().getString(PENDING_LANG);

            // Storing the pending language here makes onViewCreated and onResume treat it as
            // already chosen, skipping the progress overlay and showing the start screen directly.
            if (pendingLang != null) {
                LanguageManager.get().storeLastSelectedLang(pendingLang);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressContainer = findViewById(R.id.progressContainer);
        // The progress overlay swallows every touch so the screen beneath cannot be used while
        // languages load.
        progressContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;	//Consumes input/touch events
            }
        });

        langButton = findViewById(R.id.languageChooserButton);

        // Only layouts with the language button get these buttons and the fixed child panes; a
        // null button means the phone path.
        if (langButton != null) {
            findViewById(R.id.languageChooserButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(R.id.languageChooserContainer, LanguagesListFragment.newInstance());
                }
            });
            findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(R.id.searchPopupContainer, SearchFragment.newInstance());
                }
            });

            findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            ModeControl modeControl = findViewById(R.id.modeControl);
            modeControl.setMode(ModeControl.Mode.Library);
            modeControl.setCallback(new ModeControl.Callback() {
                @Override
                public void goToLibrary() {

                }

                @Override
                public void goToKiosk() {
                    EvsaNexFragment.this.goToKiosk();
                }
            });
            // After recreation the child manager has restored the tagged panes, so they are looked
            // up by tag; adding them again would create duplicates.
            categoriesFragment = (CategoriesFragment) getChildFragmentManager().findFragmentByTag(CATEGORIES_FRAGMENT);

            if (categoriesFragment == null) {
                categoriesFragment = new CategoriesFragment();
                authorsFragment = new AuthorsFragment();
                booksFragment = new BooksFragment();
                authorInfoFragment = new AuthorInfoFragment();

                // Each pane is added in its own transaction; the banners pane has no tag because
                // it is never looked up.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.bannersFragmentContainer, new BannersFragment())
                        .commit();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.categoriesFragmentContainer, categoriesFragment, CATEGORIES_FRAGMENT)
                        .commit();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.authorsFragmentContainer, authorsFragment, AUTHORS_FRAGMENT)
                        .commit();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.booksFragmentContainer, booksFragment, BOOKS_FRAGMENT)
                        .commit();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.authorInfoFragmentContainer, authorInfoFragment, AUTHOR_INFO_FRAGMENT)
                        .commit();
            } else {
                authorsFragment = (AuthorsFragment) getChildFragmentManager().findFragmentByTag(AUTHORS_FRAGMENT);
                booksFragment = (BooksFragment) getChildFragmentManager().findFragmentByTag(BOOKS_FRAGMENT);
                authorInfoFragment = (AuthorInfoFragment) getChildFragmentManager().findFragmentByTag(AUTHOR_INFO_FRAGMENT);
            }
        }

        // With no stored language the progress overlay stays up until langListListener stores one
        // and calls showStartScreen. The language button shows only when more than one language is
        // known.
        if (LanguageManager.get().getLastStoredLang() == null) {
            progressContainer.setVisibility(View.VISIBLE);
        } else if (langButton != null) {
            langButton.setText(LanguageManager.get().getLastStoredLang());
            langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        }

        popupDimPanel = findViewById(R.id.popupDimPanel);

        if (popupDimPanel != null) {
            popupDimPanel.setOnTouchListener(new DimPanelTouchListener());

            // Restores the dim panel state saved in onSaveInstanceState; on a fresh start the
            // layout's own visibility is kept.
            if (savedInstanceState != null) {
                boolean dimVisible = savedInstanceState.getBoolean(DIM_VISIBLE, false);
                popupDimPanel.setVisibility(dimVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        downloadAllControl = findViewById(R.id.downloadAllControl);
        // The confirm dialog is offered only with a selected category and section, and uses the
        // currently stored language.
        downloadAllControl.setCallback(new DownloadAllControl.Callback() {
            @Override
            public void onDownloadAllClicked() {
                if (currentCategory != null && currentSection != null) {
                    DownloadAllConfirmDialog.newInstance(currentCategory, currentSection, LanguageManager.get().getLastStoredLang())
                            .show(getChildFragmentManager(), "downloadDialog");
                }
            }
        });

        checkDownloadAllControl();
    }

    /**
     * Shows the hint once per install and only when more than one language exists; with the
     * default count of 1 it stays hidden. Any touch hides it and records wasShown.
     */
    private void showHint() {
        final View hint = findViewById(R.id.hint);
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("hint", Context.MODE_PRIVATE);
        boolean wasShown = sharedPreferences.getBoolean("wasShown", false);
        hint.setVisibility(wasShown || LanguageManager.get().getLangCount() <= 1 ? View.GONE : View.VISIBLE);
        hint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hint.setVisibility(View.GONE);
                sharedPreferences.edit().putBoolean("wasShown", true).apply();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        checkDownloadAllControl();

        // A stored language shows the start screen right away; the language request still runs to
        // refresh the count. With nothing stored, langListListener picks a language and shows the
        // start screen.
        if (firstStart) {
            firstStart = false;

            String lastStoredLang = LanguageManager.get().getLastStoredLang();

            if (lastStoredLang != null) {
                showStartScreen(lastStoredLang);
            }

            runLangRequest();
        }

        getChildFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        checkDownloadAllControl();

        getChildFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped when the layout has no dim panel, so onViewCreated then has no saved value and
        // keeps the layout default.
        if (popupDimPanel != null) {
            outState.putBoolean(DIM_VISIBLE, popupDimPanel.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Hides the dim panel and asks the host to close the current screen, which ends the popup.
     */
    @Override
    public void closePopup() {
        hidePopupDimPanel();
        callback.closeCurrentScreen();
    }

    private class DimPanelTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN closes the popup; returning true for every event keeps touches from
            // reaching the views under the dim panel.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                hidePopupDimPanel();
                callback.closeCurrentScreen();
            }

            return true;
        }
    }

    public void hidePopupDimPanel() {
        if (popupDimPanel != null) {
            popupDimPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDialogHide() {
        checkDownloadAllControl();
    }

    /**
     * Hides the control when the fragment is not resumed, when a language list or search fills the
     * inner container, or when category or section is missing. With a selection, it is hidden if
     * that selection is downloaded or downloading, or if the category is paid and not purchased;
     * otherwise it shows. Example: an unpurchased paid category hides it and removes the extra
     * list height.
     */
    private void checkDownloadAllControl() {
        if (!isResumed()) {
            if (downloadAllControl != null) {
                downloadAllControl.setVisibility(View.GONE);
            }

            return;
        }

        Fragment innerFragment = getChildFragmentManager().findFragmentById(R.id.innerFragmentsContainer);

        if (innerFragment instanceof LanguagesListFragment || innerFragment instanceof SearchFragment) {
            if (downloadAllControl != null) {
                downloadAllControl.setVisibility(View.GONE);
            }

            return;
        }

        if (currentCategory == null || currentSection == null || downloadAllControl == null) {
            if (downloadAllControl != null) {
                downloadAllControl.setVisibility(View.GONE);
            }

            return;
        }

        String lastStoredLang = LanguageManager.get().getLastStoredLang();
        String categoryId = currentCategory.getId();
        String sectionId = currentSection.getId();

        if (downloadAllHelper.isDownloaded(categoryId, sectionId, lastStoredLang)
                || downloadAllHelper.isDownloading(categoryId, sectionId, lastStoredLang)
                || (currentCategory.isPaid() && !purchaseManager.isCategoryPurchased(currentCategory))) {
            downloadAllControl.setVisibility(View.GONE);
            useAuthorsListAdditionalHeight(false);
        } else {
            downloadAllControl.setVisibility(View.VISIBLE);
            useAuthorsListAdditionalHeight(true);
        }
    }

    /**
     * On phones the authors list is the tagged fragment in the inner container and may be absent;
     * on the other layouts authorsFragment is always set.
     */
    private void useAuthorsListAdditionalHeight(boolean value) {
        if (isPhone()) {
            AuthorsPhoneFragment authorsPhoneFragment = (AuthorsPhoneFragment) getChildFragmentManager().findFragmentByTag(AUTHORS_PHONE);

            if (authorsPhoneFragment != null) {
                authorsPhoneFragment.useListAdditionalHeight(value);
            }
        } else {
            authorsFragment.useListAdditionalHeight(value);
        }
    }

    /**
     * Phones replace the whole inner stack with a new authors list for the language. Other layouts
     * close the popup and reload categories, passing any pending category along.
     */
    @Override
    public void onLanguageSelected(Language language) {
        if (langButton != null) {
            langButton.setText(language.getIsoCode());
            langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        }

        if (isPhone()) {
            replaceFragments(AuthorsPhoneFragment.newInstance(language.getIsoCode(), null), AUTHORS_PHONE);
        } else {
            closePopup();
            categoriesFragment.updateLang(language.getIsoCode(), pendingCategoryId);
        }
    }

    /**
     * Expects at least one category, since get(0) throws on an empty list. A pending id not found
     * in the list also falls back to the first category.
     */
    @Override
    public void onCategoriesLoaded(CategoriesList categoriesList) {
        Category category = null;

        if (pendingCategoryId != null) {
            category = Utils.getCategory(categoriesList.getCategories(), pendingCategoryId);
            pendingCategoryId = null;
        }

        if (category == null) {     //get first if there is no pending category
            category = categoriesList.getCategories().get(0);
        }

        onCategorySelected(category);
    }

    /**
     * Any existing paid-category overlay is removed first, so at most one is present.
     * commitAllowingStateLoss lets this run even after state is saved, such as when a purchase
     * event arrives.
     */
    @Override
    public void onCategorySelected(Category category) {
        Fragment paidFragment = getChildFragmentManager().findFragmentByTag(PAID_CATEGORY_FRAGMENT);

        if (paidFragment != null) {
            getChildFragmentManager().beginTransaction().remove(paidFragment).commitAllowingStateLoss();
        }

        // Free or purchased categories reload authors and clear author info and books. Otherwise
        // the first section is selected to update the download-all state, and the paid overlay is
        // added; the category must have at least one section.
        if (!category.isPaid() || purchaseManager.isCategoryPurchased(category)) {
            authorsFragment.updateCategory(category);
            authorInfoFragment.updateAuthor(null);
            booksFragment.updateAuthor(null, null, null);
        } else {
            onSectionSelected(category, category.getSections().get(0));

            getChildFragmentManager().beginTransaction().add(R.id.paidCategoryFragmentContainer,
                    PaidCategoryFragment.newInstance(category), PAID_CATEGORY_FRAGMENT).commitAllowingStateLoss();
        }
    }

    @Override
    public void onAuthorsLoaded(AuthorsList authorsList, Category category, Section section) {
        // With the panes present, the first loaded author is shown at once; an empty list clears
        // the panes.
        if (authorInfoFragment != null) {
            Author author = authorsList.getAuthors().isEmpty() ? null : authorsList.getAuthors().get(0);
            authorInfoFragment.updateAuthor(author);
            booksFragment.updateAuthor(author, category, section);
        }
    }

    /**
     * Without an author info pane (phone layout) the books list is pushed onto the back stack;
     * otherwise the existing panes are updated in place.
     */
    @Override
    public void onAuthorSelected(Author author, Category category, Section section) {
        if (authorInfoFragment == null) {
            addFragment(BooksFragment.newInstance(author, category, section));
        } else {
            booksFragment.updateAuthor(author, category, section);
            authorInfoFragment.updateAuthor(author);
        }
    }

    /**
     * Only entry point that sets the current selection, so the download-all control is rechecked
     * immediately.
     */
    @Override
    public void onSectionSelected(Category category, Section section) {
        currentCategory = category;
        currentSection = section;

        checkDownloadAllControl();
    }

    @Override
    public void showSearch() {
        addFragment(SearchFragment.newInstance());
    }

    @Override
    public void showLangChooser() {
        addFragment(LanguagesListFragment.newInstance());
    }

    @Override
    public void showMenu() {
        // Sends an analytics event before the host opens its menu.
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("HL_Main_Screen_Menu_button")
            .build());

        callback.showMenu();
    }

    @Override
    public void goToKiosk() {
        callback.goToKiosk();
    }

    @Override
    public void openEvsaNexCategory(String categoryId, @Nullable String lang) {
        libraryFragmentCallback.openEvsaNexCategory(categoryId, lang);
    }

    @Override
    public void onBooksLoaded(BooksList booksList) {

    }

    @Override
    public void onLanguagesLoaded(LanguagesList languagesList) {

    }

    /**
     * Opens the reader with the module's file for opening; the other file path is only logged.
     */
    @Override
    public void openBook(Book book, DownloadModule module) {
        Log.d(LOG_TAG, "openBook " + module.getFile());
        startActivity(ReadingActivity.createIntent(getContext(), book, module.getFileForOpen()));
    }

    @Override
    public void showAuthorInfo(Author author) {
        addFragment(AuthorInfoFragment.newInstance(author));
    }

    /**
     * The dim panel is shown first, and the popup goes on the back stack, so back removes it and
     * the back-stack listener rechecks the control.
     */
    private void showPopup(int containerId, Fragment popup) {
        showPopupDimPanel();
        getChildFragmentManager().beginTransaction().replace(containerId, popup).addToBackStack(null).commit();
    }

    private void showPopupDimPanel() {
        popupDimPanel.setVisibility(View.VISIBLE);
    }

    private void replaceFragments(Fragment fragment) {
        replaceFragments(fragment, null);
    }

    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole child back stack, so
     * the new fragment becomes the root and back does not return to older screens.
     */
    private void replaceFragments(Fragment fragment, @Nullable String tag) {
        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getChildFragmentManager().beginTransaction().replace(R.id.innerFragmentsContainer, fragment, tag).commit();
    }

    /**
     * Replaces the inner container and records the change on the back stack, so back restores the
     * previous inner fragment.
     */
    private void addFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(R.id.innerFragmentsContainer, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Hides the progress overlay, then loads content for the language. Phones get a fresh authors
     * list root; other layouts reload categories, both with any pending category. The hint is
     * checked last, after the language count is known.
     */
    private void showStartScreen(String lastStoredLang) {
        progressContainer.setVisibility(View.GONE);

        if (langButton != null) {
            langButton.setText(lastStoredLang);
            langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        }

        if (isPhone()) {
            replaceFragments(AuthorsPhoneFragment.newInstance(lastStoredLang, pendingCategoryId), AUTHORS_PHONE);
        } else {
            categoriesFragment.updateLang(lastStoredLang, pendingCategoryId);
        }

        showHint();
    }

    /**
     * categoriesFragment is created or found only when the language button exists, so null marks
     * the phone layout.
     */
    private boolean isPhone() {
        return categoriesFragment == null;
    }

    /**
     * With a stored language, only the count and language button are refreshed. On phones the
     * button lives in the tagged authors fragment, which showStartScreen has already added.
     * Without a stored language, the device language is looked up, falling back to the first
     * listed one; then both the language and count are stored before the start screen shows.
     */
    private RetainableResultReceiver.Listener<LanguagesList> langListListener = new RetainableResultReceiver.Listener<LanguagesList>() {
        @Override
        public void onSuccess(Bundle resultData, LanguagesList languagesList) {
            String lastStoredLang = LanguageManager.get().getLastStoredLang();

            if (lastStoredLang != null) {
                LanguageManager.get().storeLangCount(languagesList.getLanguages().size());

                if (langButton != null) {
                    langButton.setText(LanguageManager.get().getLastStoredLang());
                    langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
                } else {
                    AuthorsPhoneFragment authorsPhoneFragment = (AuthorsPhoneFragment) getChildFragmentManager().findFragmentByTag(AUTHORS_PHONE);
                    authorsPhoneFragment.updateLangButton();
                }
            } else {
                Language language = languagesList.getLang(LanguageManager.get().getDeviceDefaultLang());

                if (language == null) {
                    language = languagesList.getLanguages().get(0);
                }

                LanguageManager.get().storeLastSelectedLang(language.getIsoCode());
                LanguageManager.get().storeLangCount(languagesList.getLanguages().size());

                showStartScreen(language.getIsoCode());
            }
        }

        // Each failure starts another language request at once, so loading repeats until one
        // succeeds.
        @Override
        public void onError(Bundle resultData, String message) {
            runLangRequest();
        }
    };

    private void runLangRequest() {
        runRequest(LANG_REQUEST, LanguagesList.class, HLRequestBuilder.getLanguagesIntent(getContext()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_STORAGE_REQUEST:
                if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * A completed purchase re-runs category selection, but only when the authors pane exists; this
     * removes the paid overlay and loads authors. A failure shows a short toast.
     */
    private PurchaseManager.StatusListener purchaseStatusListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void categoryPurchased(Category category) {
            if (authorsFragment != null) {
                onCategorySelected(category);
            }
        }

        @Override
        public void categoryFailed(Category category) {
            Toast.makeText(getContext(), R.string.hl_category_purchase_failed, Toast.LENGTH_SHORT).show();
        }
    };
}
