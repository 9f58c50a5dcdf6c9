/*
 * Hosts the phone layout of the library screen: a categories list, an authors list and a banner
 * strip as child fragments, plus a paid-category overlay that is added on demand. Category choices
 * come from the categories child or from a completed purchase and reach onCategorySelected. It
 * either shows the overlay for an unpurchased paid category or hands the category to the authors
 * child. Author and section choices and toolbar actions go to the parent fragment, which must
 * implement Callback. A pending category id from the arguments is applied once, on the first
 * categories load, and then cleared.
 */
package com.evsanex.hlscreens.main.authors;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.BaseFragment;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.banner.BannersFragment;
import com.evsanex.hlscreens.main.categories.CategoriesFragment;
import com.evsanex.hlscreens.main.categories.PaidCategoryFragment;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.Utils;
import com.evsanex.view.ModeControl;

public class AuthorsPhoneFragment extends BaseFragment implements CategoriesFragment.Callback,
        AuthorsFragment.Callback {
    /**
     * Tags under which the children are added, so they can be found again after the child fragment
     * manager restores them.
     */
    public static final String AUTHORS = "authors";
    public static final String CATEGORIES = "categories";
    public static final String PAID_CATEGORY = "paidCategory";
    private static final String LANG = "lang";
    public static final String PENDING_CATEGORY = "pendingCategory";

    private AuthorsFragment authorsFragment;
    private CategoriesFragment categoriesFragment;

    private String lang;

    private Callback authorsFragmentCallback;
    private TextView langsButton;
    private ModeControl modeControl;
    /**
     * Id of a category to preselect; the first onCategoriesLoaded call uses it and sets it back to
     * null.
     */
    private String pendingCategoryId;

    private PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();
    /**
     * Registered in onAttach and removed in onDetach. A successful purchase reselects the
     * category, which removes the overlay and, once the manager reports the category as purchased,
     * updates the authors list.
     */
    public PurchaseManager.StatusListener statusListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void categoryPurchased(Category category) {
            onCategorySelected(category);
        }

        @Override
        public void categoryFailed(Category category) {

        }
    };

    /**
     * Language and the optional pending category id travel in the arguments so they survive
     * recreation; onCreate reads them back.
     */
    public static AuthorsPhoneFragment newInstance(String lang, String pendingCategory) {
        AuthorsPhoneFragment fragment = new AuthorsPhoneFragment();
        Bundle args = new Bundle();
        args.putString(LANG, lang);
        args.putString(PENDING_CATEGORY, pendingCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is the parent fragment, not the activity, so a parent that does not
        // implement Callback makes this cast throw.
        authorsFragmentCallback = (Callback) getParentFragment();
        purchaseManager.addListener(statusListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        purchaseManager.removeListener(statusListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lang = getArguments().getString(LANG);
        pendingCategoryId = getArguments().getString(PENDING_CATEGORY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_authors_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation the child fragment manager has already restored the children, so they are
        // looked up by tag. Only a missing categories child triggers creating all three.
        categoriesFragment = (CategoriesFragment) getChildFragmentManager().findFragmentByTag(CATEGORIES);
        authorsFragment = (AuthorsFragment) getChildFragmentManager().findFragmentByTag(AUTHORS);
        // First creation adds categories, authors and banners in three separate transactions. The
        // banners child has no tag and is never looked up again.
        if (categoriesFragment == null) {
            categoriesFragment = CategoriesFragment.newInstance(lang, pendingCategoryId);
            authorsFragment = new AuthorsFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.categoriesFragmentContainer, categoriesFragment, CATEGORIES)
                    .commit();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.authorsFragmentContainer, authorsFragment, AUTHORS)
                    .commit();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.bannersFragmentContainer, new BannersFragment())
                    .commit();
        } else {
            // On the restored path the categories child already exists, so it is only given the
            // current language and pending id.
            categoriesFragment.updateLang(lang, pendingCategoryId);
        }
        langsButton = findViewById(R.id.languageChooserButton);
        langsButton.setText(LanguageManager.get().getLastStoredLang());
        // The language button is hidden when only one language is available.
        langsButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        langsButton.setOnClickListener(v -> authorsFragmentCallback.showLangChooser());
        findViewById(R.id.searchButton)
                .setOnClickListener((v) -> authorsFragmentCallback.showSearch());
        findViewById(R.id.menuButton)
                .setOnClickListener((v) -> authorsFragmentCallback.showMenu());

        modeControl = findViewById(R.id.modeControl);
        // This screen is the library side of the mode switch, so goToLibrary does nothing and only
        // goToKiosk is forwarded.
        modeControl.setMode(ModeControl.Mode.Library);
        modeControl.setCallback(new ModeControl.Callback() {
            @Override
            public void goToLibrary() {
                // do nothing
            }

            @Override
            public void goToKiosk() {
                authorsFragmentCallback.goToKiosk();
            }
        });
    }


    // Categories Callback

    @Override
    public void onCategoriesLoaded(CategoriesList categories) {
        Category pendingCategory = null;
        // The pending id is used at most once and is cleared whether or not a match is found. If
        // the lookup yields null, for example an id not in the list, the first category is
        // selected instead.
        if (pendingCategoryId != null) {
            pendingCategory = Utils.getCategory(categories.getCategories(), pendingCategoryId);
            pendingCategoryId = null;
        }
        // Falling back to index 0 expects the loaded list to hold at least one category.
        onCategorySelected(pendingCategory == null ? categories.getCategories().get(0) : pendingCategory);
    }

    @Override
    public void onCategorySelected(final Category category) {
        // Any earlier overlay is removed first, so at most one fragment sits under the
        // PAID_CATEGORY tag. commitAllowingStateLoss lets these transactions run even after state
        // has been saved, but then the change is not kept in that saved state.
        Fragment paidCatFragment = getChildFragmentManager().findFragmentByTag(PAID_CATEGORY);
        if (paidCatFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(paidCatFragment)
                    .commitAllowingStateLoss();
        }
        // For an unpurchased paid category, the parent gets the first section (so the category
        // needs at least one) and the overlay is shown. The authors list is left unchanged in this
        // branch.
        if (category.isPaid() && !purchaseManager.isCategoryPurchased(category)) {
            authorsFragmentCallback.onSectionSelected(category, category.getSections().get(0));
            getChildFragmentManager().beginTransaction()
                    .add(R.id.paidCategoryFragmentContainer, PaidCategoryFragment.newInstance(category), PAID_CATEGORY)
                    .commitAllowingStateLoss();
        } else {
            authorsFragment.updateCategory(category);
        }
    }

    // Authors Callback

    @Override
    public void onAuthorsLoaded(AuthorsList authorsList, Category selectedCategory, Section selectedSection) {
    }

    /**
     * Author and section choices from the authors child go to the parent unchanged.
     */
    @Override
    public void onAuthorSelected(Author author, Category category, Section section) {
        authorsFragmentCallback.onAuthorSelected(author, category, section);
    }

    @Override
    public void onSectionSelected(Category category, Section section) {
        authorsFragmentCallback.onSectionSelected(category, section);
    }

    public void useListAdditionalHeight(boolean use) {
        // The authors child is only set in onViewCreated, so a call made before then does nothing.
        if (authorsFragment != null) {
            authorsFragment.useListAdditionalHeight(use);
        }
    }

    /**
     * Same refresh as in onViewCreated, meant for after the stored language changes. It needs the
     * view to exist, because langsButton is only set there.
     */
    public void updateLangButton() {
        langsButton.setText(LanguageManager.get().getLastStoredLang());
        langsButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Contract the parent fragment implements. It also receives the AuthorsFragment callbacks that
     * this fragment forwards.
     */
    public interface Callback extends AuthorsFragment.Callback {
        void showMenu();
        void showSearch();
        void showLangChooser();
        void goToKiosk();
    }

}
