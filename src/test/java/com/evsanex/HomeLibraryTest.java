/*
 * Robolectric tests of the home library, driven the way a user drives it, with AppHost playing
 * Android and the local server. Each test launches the app with the privacy policy already
 * accepted and waits for the category list. It then taps views by the text they show and polls
 * with AppHost.waitFor until the expected texts, fragments or visibilities appear, because the
 * app's network work lands on other threads. The helpers at the end find the home fragment by its
 * "evsanex" tag and the inner, paid and top-level screens by their containers. Tests that expect
 * an intent to start register a handler with handled() before the click; one that expects the "no
 * app" toast registers none.
 */
package com.evsanex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.billing.TestBilling;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.EvsaNexFragment;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.AuthorInfoFragment;
import com.evsanex.hlscreens.main.about.AboutFragment;
import com.evsanex.hlscreens.main.books.BooksFragment;
import com.evsanex.hlscreens.main.categories.PaidCategoryFragment;
import com.evsanex.hlscreens.main.market.MarketRedirectFragment;
import com.evsanex.hlscreens.main.search.SearchFragment;
import com.evsanex.view.BannersView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home library: browse, search and buy (H1 to H9). Phone layout unless said otherwise. */
@RunWith(RobolectricTestRunner.class)
public class HomeLibraryTest {
    /**
     * Runs after every test so that a store set to sell by TestBilling.setPaid in one test does
     * not carry over into the next.
     */
    @After
    public void unpaid() {
        TestBilling.reset();
    }

    @Test
    public void h1_theDeviceLanguageIsTakenAtFirstStartAndTheLanguageButtonChangesIt() {
        AppCompatActivity activity = launched();
        View home = home(activity);
        // Robolectric's default locale is English, so the first start stores "en" as the device
        // language.
        assertEquals("en", LanguageManager.get().getLastStoredLang());
        // launched() has already waited for the categories, so the progress overlay must be gone
        // by now.
        assertEquals(View.GONE, home.findViewById(R.id.progressContainer).getVisibility());
        home.findViewById(R.id.languageChooserButton).performClick();
        // The chooser's language names are filled in asynchronously, so the test polls instead of
        // reading them at once.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).containsAll(Arrays.asList("English", "Русский"))));
        tap(home, "Русский");
        // "ru" is the label the language button shows after the change; a Russian category and a
        // Russian author show that both lists were reloaded.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).containsAll(Arrays.asList("ru", "Проза", "Лебедева А. П."))));
        // Checked once the Russian texts are present, so the English category list must have been
        // replaced rather than extended.
        assertFalse(AppHost.texts(home).contains("Classics"));
        assertEquals("ru", LanguageManager.get().getLastStoredLang());
    }

    /**
     * sw600dp selects the tablet layout, where the language chooser opens as a popup over a dim
     * panel instead of in place.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void h1_onATabletTheLanguagePopupClosesAndTheCategoriesReload() {
        AppCompatActivity activity = launched();
        EvsaNexFragment home = (EvsaNexFragment) activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        home.getView().findViewById(R.id.languageChooserButton).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home.getView()).contains("Русский")));
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.popupDimPanel).getVisibility());
        tap(home.getView(), "Русский");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home.getView()).containsAll(Arrays.asList("Проза", "Иван Сергеевич Громов"))));
        // The chooser fragment must be removed from the home fragment's child manager, not just
        // hidden.
        assertNull(home.getChildFragmentManager().findFragmentById(R.id.languageChooserContainer));
        // The dim panel goes INVISIBLE rather than GONE when the popup closes, and the check is
        // for that exact value.
        assertEquals(View.INVISIBLE, home.getView().findViewById(R.id.popupDimPanel).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void h1_onATabletTheListsStayWhenTheScreenTurns() {
        // The controller is kept so that recreate() can replay a screen rotation on this same
        // launch.
        ActivityController<AppCompatActivity> controller = AppHost.launchAccepted();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home(controller.get())).contains("Classics")));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home(controller.get())).contains("Aldine T.")));
        tap(home(controller.get()), "Poetry");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home(controller.get())).contains("Thorne A.")));
        // recreate builds a new activity, so every later step calls controller.get() again; a view
        // taken before this point would belong to the destroyed activity.
        controller.recreate();
        // settle gives the new activity time to restore or reload before its texts are read once,
        // without polling.
        AppHost.settle();
        assertTrue(AppHost.texts(home(controller.get())).containsAll(Arrays.asList("Classics", "Drama", "Poetry", "Thorne A.")));
        tap(home(controller.get()), "Drama");
        // Drama has no authors, so Thorne A. disappearing proves that section taps still work on
        // the recreated screen.
        assertTrue(AppHost.waitFor(() -> !AppHost.texts(home(controller.get())).contains("Thorne A.")));
    }

    @Test
    public void h2_theSectionsOfACategorySwitchItsAuthors() {
        View home = home(launched());
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("Aldine T.")));
        tap(home, "Poetry");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).containsAll(Arrays.asList("Harrow E.", "Thorne A."))));
        // Checked after Poetry's authors appear, so Prose's list was replaced and not merged.
        assertFalse(AppHost.texts(home).contains("Aldine T."));
        tap(home, "Prose");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("Aldine T.")));
        // a section tapped while the next page of authors still loads shows its own
        home.<RecyclerView>findViewById(R.id.libraryRecyclerView).scrollBy(0, 10000);
        tap(home, "Poetry");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).containsAll(Arrays.asList("Harrow E.", "Thorne A."))));
    }

    @Test
    public void h3_authorsComeInTheServersPagesThenGetAFastScrollerWithTheirLetters() {
        View home = home(launched());
        View scroller = home.findViewById(R.id.fast_scroller);
        // The fast scroller is made visible only after the author pages have arrived, so its
        // visibility is the signal that the list is complete.
        assertTrue(AppHost.waitFor(() -> scroller.getVisibility() == View.VISIBLE));
        RecyclerView list = home.findViewById(R.id.libraryRecyclerView);
        // The section letters come from the adapter in alphabetical order, one per distinct first
        // letter of the fixture authors.
        assertArrayEquals(new Object[]{"A", "C", "H", "I", "P", "W"}, ((LibraryAdapter) list.getAdapter()).getSections());
        // A touch in the middle of the scroller should jump the list past the first section, so
        // the indicator shows a letter other than "A".
        touch(scroller, MotionEvent.ACTION_DOWN, 0, scroller.getWidth() / 2f, scroller.getHeight() / 2f);
        AppHost.settle();
        // The indicator's first shown text is the letter of the section the scroller jumped to.
        String letter = AppHost.texts(home.findViewById(R.id.fast_scroller_section_title_indicator)).get(0);
        assertFalse(letter.equals("A"));
        // At least one author now on screen must start with the indicator's letter, tying the
        // indicator to the list's position.
        assertTrue(AppHost.texts(list).stream().anyMatch(name -> name.startsWith(letter)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void h3_aSectionWithoutAuthorsShowsAnEmptyListAndClearsTheAuthorPanes() {
        View home = home(launched());
        // On a tablet the first author's full name fills the info pane without any tap, so it
        // serves as a marker that the panes have content.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("Thomas Aldine")));
        tap(home, "Drama");
        RecyclerView list = home.findViewById(R.id.libraryRecyclerView);
        // Both conditions are polled together: an empty adapter alone could hold before the load
        // even starts, while the spinner going GONE shows the load has ended.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0
                && home.findViewById(R.id.initialProgressBar).getVisibility() == View.GONE));
        // The author panes must be cleared, not left showing the author of the previous section.
        assertFalse(AppHost.texts(home).contains("Thomas Aldine"));
    }

    @Test
    public void h4_anAuthorsBooksThenTheAuthorsInfoWithItsWikiLink() {
        AppCompatActivity activity = launched();
        EvsaNexFragment home = (EvsaNexFragment) activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home.getView()).contains("Aldine T.")));
        tap(home.getView(), "Aldine T.");
        // On a phone the tapped author opens BooksFragment in the inner container, with the
        // author's short name as its title.
        assertTrue(AppHost.waitFor(() -> inner(home) instanceof BooksFragment
                && AppHost.texts(inner(home).getView()).containsAll(Arrays.asList("Aldine T.", "The Road to Carrow"))));
        // The same toolbar button id means "author info" on the books screen and "open wiki" on
        // the info screen.
        inner(home).getView().findViewById(R.id.toolbarRightButton).performClick();
        assertTrue(AppHost.waitFor(() -> inner(home) instanceof AuthorInfoFragment));
        View info = inner(home).getView();
        assertTrue(AppHost.texts(info).containsAll(Arrays.asList("Thomas Aldine", "1795-1850")));
        String wiki = "https://en.wikipedia.org/wiki/Thomas_Aldine";
        // Registered before the click so that the package manager finds an app for the wiki link
        // and the app starts it instead of refusing.
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse(wiki)));
        info.findViewById(R.id.toolbarRightButton).performClick();
        // nextStartedActivity pumps the looper first, so an intent the click posted is recorded
        // before it is read.
        assertEquals(wiki, AppHost.nextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void h4_onATabletTheBooksAndInfoPanesFollowTheTappedAuthor() {
        View home = home(launched());
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).containsAll(Arrays.asList("Thomas Aldine", "The Road to Carrow"))));
        // The wiki button is looked up inside the info pane's container because the books pane has
        // a toolbar button with the same id.
        View wikiButton = home.findViewById(R.id.authorInfoFragmentContainer).findViewById(R.id.toolbarRightButton);
        assertEquals(View.VISIBLE, wikiButton.getVisibility());
        tap(home, "Coldwell H.");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).containsAll(Arrays.asList("Henry Coldwell", "Blackthorn Farm", "1828-1902"))));
        // After Coldwell is chosen the wiki button turns INVISIBLE; the check is for that exact
        // value, not GONE.
        assertEquals(View.INVISIBLE, wikiButton.getVisibility());
    }

    @Test
    public void h5_searchFindsByAuthorAndByTitleAndSaysWhenNothingIsFound() {
        EvsaNexFragment home = (EvsaNexFragment) launched().getSupportFragmentManager().findFragmentByTag("evsanex");
        home.getView().findViewById(R.id.searchButton).performClick();
        assertTrue(AppHost.waitFor(() -> inner(home) instanceof SearchFragment));
        View search = inner(home).getView();
        search(search, "harrow");
        // On the authors tab, "harrow" matches the author Edmund Harrow, listed together with one
        // of his titles.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(search).containsAll(Arrays.asList("A Winter at Greyford", "Edmund Harrow"))));
        tap(search, "Books");
        String nothing = search.getContext().getString(R.string.hl_nothing_found);
        // The same query on the Books tab finds no title, so the "nothing found" text must show.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(search).contains(nothing)));
        search(search, "clock");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(search).contains("The Clockmaker")));
        // A new search with results must remove the earlier "nothing found" text.
        assertFalse(AppHost.texts(search).contains(nothing));
        // a search sent while the last one still runs shows its own results
        search(search, "clock");
        // Sent straight after "clock" without waiting, so both requests are in flight; only the
        // last query's result may be shown.
        search(search, "harrow");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(search).contains(nothing)));
        assertFalse(AppHost.texts(search).contains("The Clockmaker"));
    }

    @Test
    public void h6_theNextBannerOpensTheCategoryItLinks() {
        AppCompatActivity activity = launched();
        BannersView banners = home(activity).findViewById(R.id.bannersView);
        // Three banner pages must be attached before swiping, or the swipe would have nothing to
        // move to.
        assertTrue(AppHost.waitFor(() -> banners.getChildCount() == 3));
        // A drag from x 300 to x 20 over 40 ms is a fast leftward fling, which moves the pager one
        // page forward.
        touch(banners, MotionEvent.ACTION_DOWN, 0, 300, 10);
        touch(banners, MotionEvent.ACTION_MOVE, 20, 160, 12);
        touch(banners, MotionEvent.ACTION_UP, 40, 20, 12);
        // Lets the page-settle animation run on the main looper's clock so that the current item
        // is final before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, banners.getCurrentItem());
        // Down and up at the same point 50 ms apart make a tap, which opens the category that the
        // shown banner links to.
        touch(banners, MotionEvent.ACTION_DOWN, 0, 100, 10);
        touch(banners, MotionEvent.ACTION_UP, 50, 100, 10);
        // home() is null while the home fragment is replaced, so both fragments are checked before
        // reading paid().
        assertTrue(AppHost.waitFor(() -> home(activity) != null && paid(activity) != null));
        // The paid screen shows its category's description, proving the banner opened that
        // category.
        assertTrue(AppHost.texts(paid(activity).getView()).contains("Short treatises and letters on how to live."));
    }

    @Test
    public void h7_aPaidCategoryStaysLockedAndTheAppSaysSoWhenTheStoreDoesNotSell() {
        AppCompatActivity activity = launched();
        View home = home(activity);
        tap(home, "Philosophy");
        // The button carries the store's price for the category's product, so its text also proves
        // the price query ran.
        assertTrue(AppHost.waitFor(() -> paid(activity) != null && AppHost.texts(paid(activity).getView()).contains("Buy USD2.99")));
        // Download all stays hidden while the category is locked.
        assertEquals(View.GONE, home.findViewById(R.id.downloadAllControl).getVisibility());
        tap(paid(activity).getView(), "Buy USD2.99");
        // Without setPaid the purchase fails, and the failure is reported only as a toast.
        assertTrue(AppHost.waitFor(() -> activity.getString(R.string.hl_category_purchase_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(paid(activity).isVisible());
        // The category stays locked: its author is not listed behind the paid screen.
        assertFalse(AppHost.texts(home).contains("Varro L."));
    }

    @Test
    public void h7_aPaidCategoryWhoseProductTheStoreDoesNotListShowsBuyWithoutAPrice() {
        AppCompatActivity activity = launched();
        View home = home(activity);
        home.findViewById(R.id.languageChooserButton).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("Русский")));
        tap(home, "Русский");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home).contains("Философия")));
        tap(home, "Философия");
        // The store lists no product for this category, so the button says "Buy" with no price.
        assertTrue(AppHost.waitFor(() -> paid(activity) != null && AppHost.texts(paid(activity).getView()).contains("Buy")));
        tap(paid(activity).getView(), "Buy"); // the store is still busy with the screen's price query
        // Nothing should happen on this tap; settle just gives any late reaction time to show
        // before the checks.
        AppHost.settle();
        assertTrue(paid(activity).isVisible());
        tap(home, "Классика");
        // Choosing another category must close the paid screen and show that category's authors.
        assertTrue(AppHost.waitFor(() -> paid(activity) == null && AppHost.texts(home).contains("Лебедева А. П.")));
    }

    @Test
    public void h7_aPaidBookFoundBySearchOpensItsLockedCategoryInsteadOfDownloading() {
        // Storage is granted before launch so that a download would not be held back by a missing
        // permission; the paid screen opening is then due to the locked category alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppCompatActivity activity = launched();
        EvsaNexFragment home = (EvsaNexFragment) activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        home.getView().findViewById(R.id.searchButton).performClick();
        assertTrue(AppHost.waitFor(() -> inner(home) instanceof SearchFragment));
        View search = inner(home).getView();
        search(search, "varro");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(search).contains("Lucius Varro")));
        tap(search, "On Patience");
        assertTrue(AppHost.waitFor(() -> paid(activity) != null && paid(activity).isVisible()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void h7_buyingThroughTheStoreOpensTheCategory() {
        // Set before launch so that the store already sells when the category screen queries it.
        TestBilling.setPaid();
        AppCompatActivity activity = launched();
        View home = home(activity);
        tap(home, "Philosophy");
        assertTrue(AppHost.waitFor(() -> paid(activity) != null && AppHost.texts(paid(activity).getView()).contains("Buy USD2.99")));
        tap(paid(activity).getView(), "Buy USD2.99");
        assertTrue(AppHost.waitFor(() -> paid(activity) == null && AppHost.texts(home).contains("Varro L.")));
        // Once bought, the category is open and the download-all control shows for it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.downloadAllControl).getVisibility());
    }

    @Test
    public void h8_theMarketRedirectOpensTheStoreListingOrGoesBack() {
        AppCompatActivity activity = launched();
        ((LibraryActivity) activity).showMarketFragment();
        assertTrue(AppHost.waitFor(() -> screen(activity) instanceof MarketRedirectFragment));
        // The listing names a fixed package, not this app's package name, and the check matches
        // that exact string.
        String listing = "market://details?id=com.skyhorse.apps.homelibrary2";
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse(listing)));
        screen(activity).getView().findViewById(R.id.goToGooglePlay).performClick();
        assertEquals(listing, AppHost.nextStartedActivity().getDataString());
        screen(activity).getView().findViewById(R.id.marketCancel).performClick();
        // Cancel returns to the home fragment in the top-level container.
        assertTrue(AppHost.waitFor(() -> screen(activity) instanceof EvsaNexFragment));
    }

    @Test
    public void h9_aboutOpensTheSiteTheStorePageAndAMailOrSaysNoAppCanShare() {
        AppCompatActivity activity = launched();
        // The menu opens in the activity's menu container, outside the home fragment, so the Info
        // entry is looked up there.
        home(activity).findViewById(R.id.menuButton).performClick();
        tap(activity.findViewById(R.id.menuContainer), activity.getString(R.string.info));
        assertTrue(AppHost.waitFor(() -> screen(activity) instanceof AboutFragment));
        View about = screen(activity).getView();
        String site = activity.getString(R.string.hl_about_site);
        String like = "market://details?id=" + activity.getPackageName();
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse(like)));
        // Only the site, the store page and e-mail get handlers; the share link stays unhandled
        // for the last step.
        handled(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        about.findViewById(R.id.siteLink).performClick();
        assertEquals(site, AppHost.nextStartedActivity().getDataString());
        about.findViewById(R.id.like).performClick();
        assertEquals(like, AppHost.nextStartedActivity().getDataString());
        about.findViewById(R.id.mail).performClick();
        // The e-mail intent carries no data to compare, so the check reads its subject extra
        // instead.
        assertEquals(activity.getString(R.string.hl_email_subject), AppHost.nextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        about.findViewById(R.id.fbButton).performClick();
        // No handler was registered for the Facebook share link, so the app shows the "no app"
        // toast instead of starting an activity.
        assertEquals(activity.getString(R.string.hl_share_app_not_found), ShadowToast.getTextOfLatestToast());
    }

    private static AppCompatActivity launched() {
        // Launching with the policy accepted skips the consent screen, so the home library is the
        // first screen.
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // Waits for "Classics", the first English category, so every test starts with the
        // categories loaded.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home(activity)).contains("Classics")));
        return activity;
    }

    private static View home(AppCompatActivity activity) {
        // Returns null while the home fragment is absent, for example while another top-level
        // screen replaces it.
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        return home == null ? null : home.getView();
    }

    private static Fragment screen(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    private static Fragment inner(EvsaNexFragment home) {
        return home.getChildFragmentManager().findFragmentById(R.id.innerFragmentsContainer);
    }

    /** The paid-category screen over the authors, on a phone or a tablet. */
    private static Fragment paid(AppCompatActivity activity) {
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        // On a phone the authors screen is a tagged child fragment that holds the paid container;
        // on a tablet the home fragment holds it directly.
        Fragment phone = home.getChildFragmentManager().findFragmentByTag(EvsaNexFragment.AUTHORS_PHONE);
        Fragment paid = phone != null ? phone.getChildFragmentManager().findFragmentById(R.id.paidCategoryFragmentContainer)
                : home.getChildFragmentManager().findFragmentById(R.id.paidCategoryFragmentContainer);
        // Any other fragment in that container counts as no paid screen, so callers can wait for
        // the paid screen to close.
        return paid instanceof PaidCategoryFragment ? paid : null;
    }

    private static void search(View search, String query) {
        EditText field = search.findViewById(R.id.searchView);
        // The text goes in before the editor action, because the search reads the field when the
        // action fires.
        field.setText(query);
        // IME_ACTION_SEARCH is what the keyboard's search key sends, so this submits the query as
        // a user does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Some app on the device takes this intent. */
    private static void handled(Intent intent) {
        // A made-up activity that the package manager returns for exactly this intent, so that
        // resolving it succeeds.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.viewer";
        app.activityInfo.name = "org.example.viewer.Viewer";
        // Marked default so that resolution picks this activity without a chooser.
        app.isDefault = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * Down time of the current gesture; ACTION_MOVE and ACTION_UP events reuse it, so each gesture
     * must begin with an ACTION_DOWN.
     */
    private static long gestureStart;

    /** A touch event, some milliseconds into the gesture that its ACTION_DOWN starts. */
    private static void touch(View view, int action, long after, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Uptime matches the clock that MotionEvent times use, so later events fall "after" ms
            // into the gesture.
            gestureStart = SystemClock.uptimeMillis();
        }
        // Every event shares the gesture's down time, and its event time is "after" ms later; for
        // example 40 makes ACTION_UP 40 ms after ACTION_DOWN.
        MotionEvent event = MotionEvent.obtain(gestureStart, gestureStart + after, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    /** Taps the shown view with this text, as a user does: its nearest clickable view. */
    private static void tap(View root, String text) {
        View view = AppHost.find(root, text);
        if (view == null) {
            // The failure lists the texts that are shown, so a test that taps too early shows what
            // the screen held instead.
            throw new AssertionError("not shown: " + text + " in " + AppHost.texts(root));
        }
        // AppHost.click climbs to the nearest ancestor with a click listener, as a tap on a label
        // inside a row does.
        AppHost.click(view);
    }
}
