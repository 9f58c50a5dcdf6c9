/*
 * Hosts the library's main screen, swapping fragments in a main container and, on tablets,
 * stacking secondary screens in a separate settings container. Fragment callbacks reach it through
 * the callback interfaces it implements, and each request either clears the back stack and sets a
 * new root (replaceFragments) or pushes a screen onto it (addFragment). On a fresh start it asks
 * for storage permissions, shows the default root screen and the privacy policy dialog until that
 * is accepted. On each resume it may reopen the last book being read, unless a notification link
 * arrived first, and it tracks connectivity with a receiver that is registered only between resume
 * and pause.
 */
package com.evsanex.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.AppRestoreManager;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.audiobook.AudioBookFragment;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.AccountFragment;
import com.evsanex.fragments.BannerLinkProcessor;
import com.evsanex.fragments.BookFragment;
import com.evsanex.fragments.BookPreviewFragment;
import com.evsanex.fragments.NavigationDrawerFragment;
import com.evsanex.fragments.library.CategoriesFragment;
import com.evsanex.fragments.library.CategoryFragment;
import com.evsanex.fragments.library.CategoryViewType;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.fragments.library.MenuCategoryFragment;
import com.evsanex.fragments.library.SearchFragment;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.fragments.library.UserBooksFragment;
import com.evsanex.fragments.subscription.RemoveHelper;
import com.evsanex.fragments.subscription.SubscriptionsFragment;
import com.evsanex.hlscreens.EvsaNexFragment;
import com.evsanex.hlscreens.downloadall.DownloadAllRestoreHelper;
import com.evsanex.hlscreens.imported.ImportedBooksFragment;
import com.evsanex.hlscreens.main.about.AboutFragment;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.hlscreens.main.favorites.FavoritesFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.hlscreens.main.market.MarketRedirectFragment;
import com.evsanex.hlscreens.main.privacypolicy.PrivacyPolicyFragment;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.hlscreens.zip.ZipHelper;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.AndroidUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On phones every screen lives in fragmentsContainer, while on tablets settings, info, market,
 * subscriptions, files and favorites go into settingsFragmentContainer under their own back stack
 * names.
 */
@SuppressWarnings("deprecation")
public class LibraryActivity extends AppCompatActivity implements LibraryFragmentCallback,
                                          NavigationDrawerFragment.Callback, BookFragment.BookFragmentCallback,
                                          ToolbarActivityInterface, CategoryFragment.Callback, HLBaseBooksFragment.Callback,
                                          LanguagesListFragment.Callback, AccountFragment.Callback,
                                          PrivacyPolicyFragment.NoticeDialogListener
{
    public static final String LOG_TAG = "LibraryActivity";
    /**
     * One-shot flag, set when a notification link is handled, so the next onResume skips reopening
     * the last book and clears the stored reading state instead; onResume sets it back to false
     * afterwards.
     */
    private boolean dontRestoreReading = false;

    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Read from a resource. It locks phones to portrait and picks which container, and which back
     * stack handling, the secondary screens get.
     */
    private boolean isPhone;

    /**
     * Built in onCreate only on a fresh start, so onResume creates it again when the activity was
     * recreated from saved state and this field is still null.
     */
    private IntentFilter connectivityIntentFilter;
    /**
     * Banner shown while there is no connection. The close button hides it until the next
     * connectivity change or resume calls updateInternetUi again.
     */
    private View noInetView;

    /**
     * Intent extra holding a notification link.
     */
    public static final String NOTIFICATION = "notification";
    /**
     * Matched in onRequestPermissionsResult to pick the read-denied toast. It must differ from
     * REQUEST_STORAGE_WRITE.
     */
    private static final int REQUEST_STORAGE_READ = 1024;

    // Intent request code
    private static final int REQUEST_STORAGE_WRITE = 1023;


    /**
     * Stores the privacy policy flag, the "was_shown" subscriptions flag and nothing else read
     * here.
     */
    private SharedPreferences preferences;
    /**
     * Stays false unless the stored flag is present and true, so a missing key means the dialog is
     * shown.
     */
    private boolean isAcceptedPP = false;
    public static final String PRIVACY_POLICY_ACCEPTED = "isAcceptedPP";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before the privacy check below and before goToMainPage, because both read from
        // it.
        preferences = getSharedPreferences("subs_ad_view", Context.MODE_PRIVATE);
        dontRestoreReading = false;
        // Called here and again in onResume, so the locale is applied again every time the
        // activity comes back to the front.
        AndroidUtils.changeConfiguration("ru", true);

        isPhone = getResources().getBoolean(R.bool.is_phone);

        if (isPhone)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getResources().getBoolean(R.bool.separate_books_from_categories);

        setContentView(R.layout.activity_library);

        noInetView = findViewById(R.id.noInetView);
        findViewById(R.id.noInetClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInetView.setVisibility(View.GONE);
            }
        });

        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigationDrawerFragment);

        if (savedInstanceState == null) {
            // Write and read are requested separately, each with its own request code, so
            // onRequestPermissionsResult can show a toast for each denial. Android cancels a
            // second request made while one is open, so read is asked for once write is granted.
            if (!checkWritePermissions()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE);
            } else if (!checkReadPermissions()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_READ);
            }
            // The "evsanex" tag is what onBackPressed looks up to pop its nested back stack.
            showEvsaNex();
            ZipHelper.get().showConfirmDialogIfNeeded(this);
            // The listener removes itself on the first inventory result, so the
            // remove-confirmation dialog is offered at most once for each fresh creation of the
            // activity.
            HLApplication.get().getPurchaseManager().addListener(new PurchaseManager.SimpleStatusListener() {
                @Override
                public void inventoryObtained() {
                    super.inventoryObtained();
                    HLApplication.get().getPurchaseManager().removeListener(this);
                    RemoveHelper.get().showConfirmDialogIfNeeded(LibraryActivity.this);
                }
            });
            connectivityIntentFilter = new IntentFilter();
            connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (getIntent().hasExtra(NOTIFICATION)) {
                handleNotificationIntent(getIntent());
            }
            // Both the privacy check and the permission requests run only when savedInstanceState
            // is null. After a recreation, a dialog fragment that was already showing is restored
            // by the fragment manager.
            if (preferences.contains(PRIVACY_POLICY_ACCEPTED)) {
                isAcceptedPP = preferences.getBoolean(PRIVACY_POLICY_ACCEPTED, false);
            }
            if (!isAcceptedPP) {
                showPrivacyPolicyDialog();
            }
        }
    }
    /**
     * Always builds a new dialog. The result comes back through onDialogPositiveClick or
     * onDialogNegativeClick.
     */
    public void showPrivacyPolicyDialog() {
        PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
        privacyPolicyFragment.show(getSupportFragmentManager(), "PrivacyPolicyFragment");
    }

    /**
     * Only acceptance is saved. apply writes it in the background, and it is read on the next
     * fresh onCreate.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PRIVACY_POLICY_ACCEPTED, true);
        edit.apply();
        dialog.dismiss();
    }

    /**
     * Declining closes the activity without saving anything, so the dialog appears again on the
     * next launch.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        finish();
    }

    /**
     * Below API 23 storage permissions are granted at install time, so the check short-circuits to
     * true there. The same holds for checkReadPermissions.
     */
    private boolean checkWritePermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkReadPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial only shows a toast and nothing is retried. Granting write does not trigger the
        // read request here; read is asked for on a later fresh onCreate if it is still missing.
        switch (requestCode) {
            case REQUEST_STORAGE_WRITE: {
                // Если запрос отменен, массив result будет пустым.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, R.string.hl_not_allowed_write_storage, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_STORAGE_READ: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this,R.string.hl_not_allowed_read_storage, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session starts on every onStart with the current intent's data, which onNewIntent
        // keeps up to date through setIntent.
        Branch branch = Branch.getInstance();

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // A link is followed only when there is no error and the referring parameters
                // carry a non-empty "url". A malformed value is logged and ignored.
                if (error == null && referringParams.has("url")) {
                    try {
                        String url = referringParams.getString("url");
                        if (!TextUtils.isEmpty(url)) {
                            BannerLinkProcessor processor = new BannerLinkProcessor(LibraryActivity.this);
                            processor.handleBannerUrl(url);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes the new intent the one that onStart hands to Branch.
        setIntent(intent);
        if (intent.hasExtra(NOTIFICATION)) {
            handleNotificationIntent(intent);
        }
    }

    /**
     * Called from onCreate and onNewIntent, both before onResume, so the flag set here is already
     * in place when onResume decides whether to restore reading. getExtras is non-null because
     * callers check hasExtra first.
     */
    private void handleNotificationIntent(Intent intent) {
        this.dontRestoreReading = true;
        BannerLinkProcessor processor = new BannerLinkProcessor(this);
        String url = intent.getExtras().getString(NOTIFICATION);
        if (!TextUtils.isEmpty(url)) {
            processor.handleBannerUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pending download-all state is restored first, and then the reading screen may be
        // started on top.
        DownloadAllRestoreHelper.get().restoreIfNeeded();
        if (!dontRestoreReading)
            restoreReadingState();
        else {
            AppRestoreManager.get().resetReading();
            dontRestoreReading = false;
        }
        AndroidUtils.changeConfiguration("ru", true);

        updateInternetUi();
        if (connectivityIntentFilter == null) {
            connectivityIntentFilter = new IntentFilter();
            connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        // Registered on every resume and unregistered in onPause, so the two calls stay paired.
        // updateInternetUi runs first because the receiver only fires on later changes.
        registerReceiver(connectionBroadcastReceiver, connectivityIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectionBroadcastReceiver);
    }

    private void updateInternetUi() {
        noInetView.setVisibility(AndroidUtils.hasConnection(this) ? View.GONE : View.VISIBLE);
    }

    /**
     * An unclosed kiosk PDF comes before an unclosed EvsaNex book. If both are marked closed,
     * nothing opens.
     */
    private void restoreReadingState() {
        if (!AppRestoreManager.get().isLastKioskBookClosed())
            openStoredPdfBook();
        else if (!AppRestoreManager.get().isLastEvsaNexBookClosed())
            startActivity(ReadingActivity.createIntent(this, AppRestoreManager.get().getLastEvsaNexBook(), AppRestoreManager.get().getLastEvsaNexFile()));
    }

    /**
     * Explicit intent to PdfBookActivity carrying the stored file as a file URI and the stored
     * title under the "title" extra.
     */
    private void openStoredPdfBook() {
        Uri fileUri = Uri.fromFile(AppRestoreManager.get().getLastKioskFile());
        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri, this, PdfBookActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", AppRestoreManager.get().getLastKioskTitle());
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Nested screens are unwound before the activity's own back stack: first the "evsanex" root's
     * child stack, then the "kiosk" root's. The dim panel is hidden even when no child entry is
     * popped, and the default handling runs only if neither child stack popped anything.
     */
    @Override
    public void onBackPressed() {
        EvsaNexFragment evsaNexFragment = (EvsaNexFragment) getSupportFragmentManager().findFragmentByTag("evsanex");

        if (evsaNexFragment != null && evsaNexFragment.isAdded()) {
            evsaNexFragment.hidePopupDimPanel();

            if (evsaNexFragment.getChildFragmentManager().popBackStackImmediate())
                return;
        }

        MenuCategoryFragment menu = (MenuCategoryFragment) getSupportFragmentManager().findFragmentByTag("kiosk");

        if (menu != null && menu.isAdded()) {
            menu.hidePopupDimPanel();

            if (menu.getChildFragmentManager().popBackStackImmediate())
                return;
        }

        super.onBackPressed();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Every activity result is passed to the purchase manager, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        HLApplication.get().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openCategory(CategoryInfo categoryInfo) {
        openCategory(categoryInfo, null);
    }

    /**
     * Categories always open in the Both view type and are pushed on the back stack, so back
     * returns to the screen that opened them. The single-argument overload passes a null source.
     */
    @Override
    public void openCategory(CategoryInfo categoryInfo, String auditingOpeningSource) {
        CategoryViewType defaultViewType = CategoryViewType.Both;
        Fragment fragment = CategoryFragment.newInstance(categoryInfo.getId(), defaultViewType, auditingOpeningSource);

        addFragment(fragment);
    }

    @Override
    public void openCategory(String category) {
        Fragment fragment = CategoryFragment.newInstance(category, CategoryViewType.Both, null);

        addFragment(fragment);
    }


    /**
     * The analytics event goes out after the fragment transaction is committed, and its label
     * holds the book's title; the int overload labels it with the id.
     */
    @Override
    public void openBook(FullBookInfo bookInfo) {
        Fragment fragment = BookFragment.newInstance(bookInfo);

        addFragment(fragment);

        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Details_Screen")
                .setLabel("name: " + bookInfo.getTitle()).build());
    }


    /**
     * Replacing as a root with the "kiosk" tag is what lets onBackPressed find this menu and pop
     * its child stack.
     */
    @Override
    public void openMenuCategory(SuperCategory superCategory) {
        Fragment fragment = MenuCategoryFragment.newInstance(superCategory, true);

        replaceFragments(fragment, "kiosk");
    }

    @Override
    public void openCategories() {
        Fragment fragment = CategoriesFragment.newInstance();

        replaceFragments(fragment);
    }

    /**
     * The super category list is indexed with an integer resource. Subscriptions are pushed once
     * over the new root, only when the "was_shown" flag is unset, the user has no subscription and
     * subscriptions are enabled; then the flag is saved so this never happens again.
     */
    @Override
    public void goToMainPage() {
        SuperCategory defaultSuperCategory = SuperCategory.getSuperCategories(this).get(getResources().getInteger(R.integer.selected_super_category));

        openMenuCategory(defaultSuperCategory);

        if (!preferences.getBoolean("was_shown", false)
                && !HLApplication.get().getPurchaseManager().getSubscriptionManager().hasSubscription()
                && HLApplication.get().getPurchaseManager().getSubscriptionManager().subscriptionsEnabled()) {
            openSubscriptionsScreen();
            preferences.edit().putBoolean("was_shown", true).apply();
        }
    }
    @Override
    public void showSettings() {
        AccountFragment fragment = AccountFragment.newInstance();
        // On phones settings become a new root and clear the back stack. On tablets they are
        // layered in the side container.
        if ( isPhone )
            replaceFragments(fragment);
        else
        {
            // Any earlier settings entry and everything above it are popped, so reopening does
            // not stack duplicates.
            getSupportFragmentManager().popBackStack("settings_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, fragment)
                    .addToBackStack("settings_fragment")
                    .commit();
        }
    }

    @Override
    public void openBook(int bookId) {
        Fragment fragment = BookFragment.newInstance(bookId);

        addFragment(fragment);

        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Details_Screen")
                .setLabel("bookId: " + bookId).build());
    }

    /**
     * Checked before starting because startActivity throws when no activity can handle the view
     * intent. In that case a toast is shown instead.
     */
    @Override
    public void openExternalLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (AndroidUtils.activityForIntentExist(intent))
            startActivity(intent);
        else
            Toast.makeText(this, R.string.hl_share_app_not_found, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void closeCurrentScreen() {
        onBackPressed();
    }

    /**
     * Suggestion searches clear the back stack and become the root, while other searches are
     * pushed so back returns to the caller.
     */
    @Override
    public void doSearch(SearchType searchType,  String keyword, boolean isSuggestionFlow) {
        SearchFragment fragment = SearchFragment.newInstance(searchType, keyword);

        if (isSuggestionFlow)
            replaceFragments(fragment);
        else
            addFragment(fragment);
    }

    @Override
    public void showMyBooks() {
        Fragment fragment = UserBooksFragment.newInstance();
        replaceFragments(fragment);
    }

    @Override
    public void showSearch() {
        Fragment fragment = SearchFragment.newInstance(SearchType.All, "");
        addFragment(fragment);
    }

    @Override
    public void showInfo() {
        // The named pop is queued, not immediate, but it runs before the add committed right after
        // because transactions execute in order. If no "infoFragment" entry exists, nothing is
        // popped.
        if (isPhone)
            addFragment(AboutFragment.newInstance());
        else {
            getSupportFragmentManager().popBackStack("infoFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, AboutFragment.newInstance())
                    .addToBackStack("infoFragment")
                    .commit();
        }
    }

    @Override
    public void closePopup() {
        closeCurrentScreen();
    }

    @Override
    public void showMenu() {
        navigationDrawerFragment.showMenu();
    }


    @Override
    public void showBookPreview(String bookId) {
        addFragment(BookPreviewFragment.newInstance(bookId));
    }

    @Override
    public void openAshBook(FullBookInfo bookInfo, File bookFolder) {
        addFragment(AudioBookFragment.newInstance(bookInfo, bookFolder));
    }

    @Override
    public void openSubscriptionsScreen() {
        SubscriptionsFragment fragment = SubscriptionsFragment.newInstance();

        // Unlike the other tablet screens, this one replaces the side container's content instead
        // of adding over it.
        if ( isPhone )
            addFragment(fragment);
        else {
            getSupportFragmentManager().popBackStack("subs_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsFragmentContainer, fragment)
                    .addToBackStack("subs_fragment")
                    .commit();
        }
    }

    @Override
    public void showEvsaNex() {
        replaceFragments(EvsaNexFragment.newInstance(), "evsanex");
    }

    @Override
    public void openEvsaNexCategory(String categoryId, String lang) {
        replaceFragments(EvsaNexFragment.newInstance(categoryId, lang), "evsanex");
    }

    /**
     * Pops one entry at a time and stops early when the stack empties. For example, count 3 with 2
     * entries pops 2, and count 0 or less pops nothing.
     */
    @Override
    public void closeFragments(int count) {
        int closed = 0;
        while (closed < count && hasBackStack())
        {
            getSupportFragmentManager().popBackStackImmediate();
            closed ++;
        }
    }

    @Override
    public void closeCurrentFragment() {
        onBackPressed();
    }

    @Override
    public void onLanguageSelected(Language selectedLanguage) {
        goToKiosk();
    }

    @Override
    public void goToKiosk() {
        goToMainPage();
    }

    /**
     * Intentionally left empty; loading languages needs no response here.
     */
    @Override
    public void onLanguagesLoaded(LanguagesList languagesList) {

    }

    @Override
    public void showMarketFragment() {
        if (isPhone)
            addFragment(MarketRedirectFragment.newInstance());
        else {
            getSupportFragmentManager().popBackStack("marketRedirect", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, MarketRedirectFragment.newInstance())
                    .addToBackStack("marketRedirect")
                    .commit();
        }
    }

    /**
     * The file to read comes from the download module, and the book opens in ReadingActivity
     * instead of a fragment.
     */
    @Override
    public void openBook(Book book, DownloadModule downloadModule) {
        Intent intent = ReadingActivity.createIntent(this, book, downloadModule.getFileForOpen());
        startActivity(intent);
    }

    /**
     * On phones the imported files screen becomes the root. On tablets any earlier "my_books"
     * entry is dropped before the new one is added.
     */
    @Override
    public void showMyFiles() {
        if (isPhone)
            replaceFragments(ImportedBooksFragment.withMenu());
        else {
            getSupportFragmentManager().popBackStack("my_books", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, ImportedBooksFragment.withMenu())
                    .addToBackStack("my_books")
                    .commit();
        }
    }

    @Override
    public void showFavorites() {
        if (isPhone)
            replaceFragments(FavoritesFragment.withMenu());
        else {
            getSupportFragmentManager().popBackStack("favorites", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, FavoritesFragment.withMenu())
                    .addToBackStack("favorites")
                    .commit();
        }
    }

    @Override
    public void showLangChooser() {
        Fragment fragment = LanguagesListFragment.newInstance();
        addFragment(fragment);
    }

    private void replaceFragments(Fragment fragment) {
        replaceFragments(fragment, null);
    }

    /**
     * Pops the whole back stack immediately, so the new fragment is committed without a back stack
     * entry and back from it falls through to the default handling.
     */
    private void replaceFragments(Fragment fragment, String tag) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The tag lets onBackPressed find "evsanex" or "kiosk" roots. Untagged roots have no
        // nested back handling.
        getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentsContainer, fragment, tag)
                    .commit();
    }

    /**
     * Uses replace, not add, so the previous screen's view is removed, and addToBackStack makes
     * back restore it.
     */
    private void addFragment(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentsContainer, fragment)
                    .addToBackStack(null).commit();
    }

    /**
     * Counts only the activity's own back stack, not the child stacks of the tagged roots.
     */
    private boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Runs again on each connectivity broadcast so the banner follows the current state.
     */
    private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateInternetUi();
        }
    };
}
