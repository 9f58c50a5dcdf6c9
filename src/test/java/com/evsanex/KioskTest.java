/*
 * Drives the app's store screens under Robolectric and checks what the user would see: which
 * fragment sits in the fragments container and which texts its views hold. Every test starts from
 * `AppHost.launchAccepted`, most through `started`, which waits for the home library, and reaches
 * the store mostly through a side-menu row. The helpers at the bottom share the work of finding
 * the current fragment, tapping a row, link or menu entry by its text, and collecting every row of
 * a list by scrolling it to the end. Taps are followed by `AppHost.settle` or a `waitFor`, because
 * rows and screens change only after the tap's queued work has run.
 */
package com.evsanex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.billing.TestBilling;
import com.evsanex.bookview.txt.TxtBookViewDelegate;
import com.evsanex.fragments.BookFragment;
import com.evsanex.fragments.BookPreviewFragment;
import com.evsanex.fragments.library.CategoriesFragment;
import com.evsanex.fragments.library.CategoryFragment;
import com.evsanex.fragments.library.MenuCategoryFragment;
import com.evsanex.fragments.library.SearchFragment;
import com.evsanex.fragments.subscription.SubscriptionsFragment;
import com.evsanex.hlscreens.EvsaNexFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk store: browse, search, book details, excerpt, share (K1 to K8). */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /** The English bestsellers, most popular first: three pages of the server's five. */
    private static final List<String> BESTSELLERS = Arrays.asList("The Lantern Coast", "The Orchard House", "Harbour Lights",
            "The Road to Carrow", "A Short History of Lighthouses", "The Ferryman", "Tales of the Lowland", "Blackthorn Farm",
            "The Clockmaker", "The Miller's Daughter", "Small Rain");

    /**
     * Runs after every test so billing state left in `TestBilling` by one test does not reach the
     * next.
     */
    @After
    public void tearDown() {
        TestBilling.reset();
    }

    /**
     * Row 0 holds the banners, rows 1 to 3 the three categories, and rows from 4 on the eleven
     * bestsellers. The bestsellers come in pages of five, so the inserted ranges start at the 1st,
     * 6th and 11th bestseller, which are adapter positions 4, 9 and 14.
     */
    @Test
    public void k1_storeFrontShowsBannersCategoriesAndEveryPageOfBooksInPlace() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Bestsellers");
        RecyclerView list = current(activity).getView().findViewById(R.id.libraryRecyclerView);
        List<String> inserted = new ArrayList<>();
        // The observer records only the first row of each inserted range. The last assertion
        // therefore proves the categories and each page were appended as ranges; a whole-list
        // change does not call `onItemRangeInserted`.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(firstText(list, start));
            }
        });
        // The banners row must be laid out before scrolling starts, so the map from
        // `scrollThrough` begins at position 0.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.bannersView) != null));
        Map<Integer, List<String>> rows = scrollThrough(list);
        assertEquals(Arrays.asList("Fiction", "Non-fiction", "Audiobooks"), firstTexts(rows, 1, 4));
        // Reading from 4 up to `rows.size()` needs exactly 15 positions: 4 header rows and 11
        // books, with nothing after the last book.
        assertEquals(BESTSELLERS, firstTexts(rows, 4, rows.size()));
        assertTrue(inserted.toString(), inserted.containsAll(Arrays.asList("Fiction", "The Lantern Coast", "The Ferryman", "Small Rain")));
    }

    @Test
    public void k1_kioskSwitchLanguageChooserAndLibrarySwitch() {
        AppCompatActivity activity = home();
        // The first entry into the kiosk opens the subscriptions screen rather than the store
        // front.
        activity.findViewById(R.id.goToKiosk).performClick();
        AppHost.settle();
        // The first visit offers the subscriptions once, above the store front.
        assertTrue(current(activity) instanceof SubscriptionsFragment);
        // Back leaves the subscriptions screen, and the store front beneath it then loads its
        // English books.
        activity.onBackPressed();
        AppHost.settle();
        assertTrue(allTexts(kioskList(activity)).contains("The Orchard House"));

        View languages = current(activity).getView().findViewById(R.id.languageChooserButton);
        assertTrue(languages.isShown());
        languages.performClick();
        AppHost.settle();
        // Its back button closes the chooser, back to the store front.
        current(activity).getView().findViewById(R.id.topBarButton).performClick();
        AppHost.settle();
        assertTrue(current(activity) instanceof MenuCategoryFragment);
        current(activity).getView().findViewById(R.id.languageChooserButton).performClick();
        AppHost.settle();
        // Picking Русский reloads the store front. `kioskList` waits until the list has more than
        // four rows again before its texts are read.
        tapRow(current(activity).getView().findViewById(R.id.libraryRecyclerView), "Русский");
        List<String> russian = allTexts(kioskList(activity));
        assertTrue(russian.contains("Тихая пристань"));
        assertFalse(russian.contains("The Orchard House"));

        // The library button on the store front leads back to the home library fragment.
        current(activity).getView().findViewById(R.id.goToLibrary).performClick();
        AppHost.settle();
        assertTrue(current(activity) instanceof EvsaNexFragment);
    }

    @Test
    public void k2_bannerTapOpensTheBookItLinks() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Editors' choice");
        RecyclerView list = kioskList(activity);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.bannersView) != null));
        View banner = list.getChildAt(0);
        // The tap is sent as a touch sequence through the list: down, then up 50 ms later, both at
        // the centre of row 0. This lets it reach the banners view the way a finger would, not
        // through `performClick` on the row.
        long now = SystemClock.uptimeMillis();
        float x = banner.getWidth() / 2f;
        float y = banner.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(AppHost.waitFor(() -> shows(activity, BookFragment.class, "A Short History of Lighthouses")));
    }

    @Test
    public void k2_commandLinksWithoutAnIdLeaveTheScreenAsItIs() {
        // One activity receives all three links in turn through `newIntent`. Each link is
        // therefore checked against the screen that the one before it left, and all must leave the
        // home library showing.
        ActivityController<AppCompatActivity> running = AppHost.launchAccepted();
        for (String link : Arrays.asList("homlib://openBook", "homlib://openBook?id=", "homlib://openCategory")) {
            running.newIntent(new Intent(running.get(), LibraryActivity.class).putExtra(LibraryActivity.NOTIFICATION, link));
            AppHost.settle();
            assertTrue(link, current(running.get()) instanceof EvsaNexFragment);
        }
    }

    @Test
    public void k3_categoryShowsTitleSubcategoriesAndSortsAndPagesItsBooks() {
        ActivityController<AppCompatActivity> running = started();
        AppCompatActivity activity = running.get();
        tapMenuRow(activity, "Bestsellers");
        tapRow(kioskList(activity), "Fiction");
        assertTrue(current(activity) instanceof CategoryFragment);
        RecyclerView list = current(activity).getView().findViewById(R.id.libraryRecyclerView);
        // The header rows are the category name, its subcategories and the sort toggle showing
        // Popular. They must be present before scrolling reads the book rows.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).containsAll(Arrays.asList("Fiction", "Adventure", "Classic novels", "Popular"))));
        // Positions 4 to 12 are the nine Fiction books, most popular first. Two of the store-wide
        // bestsellers are not among them.
        List<String> popular = firstTexts(scrollThrough(list), 4, 13);
        assertEquals(Arrays.asList("The Lantern Coast", "The Orchard House", "Harbour Lights", "The Road to Carrow", "The Ferryman",
                "Blackthorn Farm", "The Clockmaker", "The Miller's Daughter", "Small Rain"), popular);

        // `findViewById` on the list searches only attached rows, so the list is scrolled back to
        // the top to bring the sort toggle row into the layout.
        list.scrollBy(0, -10000);
        AppHost.settle();
        list.findViewById(R.id.sortOrderRadioButton).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains("The Clockmaker")));
        // The newest-first order reverses neither end of the popular order: The Clockmaker comes
        // first and Small Rain stays ninth.
        List<String> newest = firstTexts(scrollThrough(list), 4, 13);
        assertEquals("The Clockmaker", newest.get(0));
        assertEquals("Small Rain", newest.get(8));

        // the screen turns: every loaded book stays in its order, and the toggle goes back
        AppCompatActivity turned = running.recreate().get();
        AppHost.settle();
        RecyclerView again = current(turned).getView().findViewById(R.id.libraryRecyclerView);
        assertEquals(13, again.getAdapter().getItemCount());
        assertEquals("The Clockmaker", firstText(again, 4));
        // One more tap on the toggle must return to popular order, so the restored toggle state
        // matches the restored list.
        again.findViewById(R.id.sortOrderRadioButton).performClick();
        assertTrue(AppHost.waitFor(() -> firstText(again, 4).equals("The Lantern Coast")));
    }

    @Test
    public void k3_subcategoryShowsItsParentAndClosingTheParentLeavesBoth() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Bestsellers");
        tapRow(kioskList(activity), "Fiction");
        RecyclerView fiction = current(activity).getView().findViewById(R.id.libraryRecyclerView);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(fiction).contains("Classic novels")));
        tapRow(fiction, "Classic novels");
        RecyclerView classic = current(activity).getView().findViewById(R.id.libraryRecyclerView);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(classic).containsAll(Arrays.asList("Fiction", "Classic novels", "The Orchard House"))));
        // Closing the parent from the subcategory screen skips past both Classic novels and
        // Fiction, back to the store front.
        classic.findViewById(R.id.parentCloseButton).performClick();
        AppHost.settle();
        assertTrue(current(activity) instanceof MenuCategoryFragment);
    }

    @Test
    public void k4_allCategoriesFromTheSideMenuOpenACategory() {
        AppCompatActivity activity = home();
        // The All categories row opens its own screen listing the three top-level categories.
        tapMenuRow(activity, "All categories");
        assertTrue(current(activity) instanceof CategoriesFragment);
        RecyclerView list = current(activity).getView().findViewById(R.id.libraryRecyclerView);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).containsAll(Arrays.asList("Fiction", "Non-fiction", "Audiobooks"))));
        tapRow(list, "Audiobooks");
        assertTrue(AppHost.waitFor(() -> shows(activity, CategoryFragment.class, "Tales of the Lowland")));
    }

    @Test
    public void k5_searchFromTheButtonTheAuthorAndATag() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Bestsellers");
        // Called for its wait only: the store front must be loaded before its search button is
        // tapped.
        kioskList(activity);
        current(activity).getView().findViewById(R.id.searchButton).performClick();
        AppHost.settle();
        EditText field = current(activity).getView().findViewById(R.id.searchView);
        field.setText("clockmaker");
        // Firing `IME_ACTION_SEARCH` on the field acts as the keyboard's Search key, which starts
        // the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> shows(activity, SearchFragment.class, "The Clockmaker")));

        tapRow(current(activity).getView().findViewById(R.id.libraryRecyclerView), "The Clockmaker");
        View book = current(activity).getView();
        // The author's name on a book screen is a link. Following it searches that author, and the
        // results also show the author's name.
        book.findViewById(R.id.author).performClick();
        assertTrue(AppHost.waitFor(() -> shows(activity, SearchFragment.class, "The Lantern Coast")));
        assertTrue(AppHost.texts(current(activity).getView()).contains("Edmund Harrow"));

        // Back returns to The Clockmaker's book screen, whose tags hold the link to follow.
        activity.onBackPressed();
        AppHost.settle();
        tapLink(current(activity).getView().findViewById(R.id.tags), "mystery");
        assertTrue(AppHost.waitFor(() -> shows(activity, SearchFragment.class, "The Clockmaker")));
        // The tag search must narrow the results: The Lantern Coast, by the same author, has no
        // mystery tag.
        assertFalse(AppHost.texts(current(activity).getView()).contains("The Lantern Coast"));
    }

    @Test
    public void k5_aSearchWithNoMatchSaysNothingWasFound() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Bestsellers");
        kioskList(activity);
        current(activity).getView().findViewById(R.id.searchButton).performClick();
        AppHost.settle();
        EditText field = current(activity).getView().findViewById(R.id.searchView);
        field.setText("zzzz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no match must show the nothing-found view rather than an empty list.
        assertTrue(AppHost.waitFor(() -> current(activity).getView().findViewById(R.id.searchNothingFound).isShown()));
    }

    @Test
    public void k6_bookScreenShowsCoverFormatsPriceAndLinks() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Bestsellers");
        tapRow(kioskList(activity), "The Lantern Coast");
        View book = current(activity).getView();
        // The expected strings keep the spaces the views hold, such as " Free" and "Adventure ",
        // because `AppHost.texts` returns the texts as they are set.
        assertTrue(AppHost.texts(book).containsAll(Arrays.asList("The Lantern Coast", "Edmund Harrow", " Free", "EPUB", "TXT",
                "Greyford Press", "2023-03-01", "Adventure ", "sea  •  lighthouse ")));
        // The cover is loaded after the screen opens, so its drawable is waited for rather than
        // checked at once.
        assertTrue(AppHost.waitFor(() -> ((ImageView) book.findViewById(R.id.bookIcon)).getDrawable() != null));
        tapLink(book.findViewById(R.id.genre), "Adventure");
        assertTrue(AppHost.waitFor(() -> shows(activity, CategoryFragment.class, "Harbour Lights")));

        // Two backs are needed: the first leaves the Adventure category for the book, the second
        // leaves the book for the store front.
        activity.onBackPressed();
        activity.onBackPressed();
        AppHost.settle();
        tapRow(kioskList(activity), "The Road to Carrow");
        // A discounted paid book shows its discount percentage and a buy button with price and
        // currency, in place of " Free".
        assertTrue(AppHost.texts(current(activity).getView()).containsAll(Arrays.asList("Discount -15.0%", "Buy USD 0.99")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void k7_freeExcerptDownloadsAndOpensInTheReader() {
        AppCompatActivity activity = home();
        tapMenuRow(activity, "Bestsellers");
        tapRow(kioskList(activity), "The Lantern Coast");
        current(activity).getView().findViewById(R.id.readFragment).performClick();
        assertTrue(AppHost.waitFor(() -> current(activity) instanceof BookPreviewFragment));
        View preview = current(activity).getView();
        assertTrue(AppHost.waitFor(() -> drawnPages(preview.findViewById(R.id.previewBookView)) > 0));

        // Once downloaded, the excerpt opens straight from the file.
        activity.onBackPressed();
        AppHost.settle();
        current(activity).getView().findViewById(R.id.readFragment).performClick();
        // The check requires a new fragment view. Without the `!= preview` test, the first
        // preview's view could satisfy the wait before the second opening has happened.
        assertTrue(AppHost.waitFor(() -> current(activity) instanceof BookPreviewFragment && current(activity).getView() != preview));
        View again = current(activity).getView();
        assertTrue(AppHost.waitFor(() -> drawnPages(again.findViewById(R.id.previewBookView)) > 0));
    }

    @Test
    public void k7_aBookScreenRestoredAfterProcessDeathKeepsItsPdfExcerpt() {
        ActivityController<AppCompatActivity> running = started();
        AppCompatActivity activity = running.get();
        tapMenuRow(activity, "Bestsellers");
        tapRow(kioskList(activity), "Blackthorn Farm");
        // The saved state goes through a `Parcel` and back, so only what survives parcelling
        // reaches the new activity, as after the process is killed.
        Bundle state = new Bundle();
        running.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        running.destroy();

        // A fresh `LibraryActivity` is built with the old intent and the restored bundle, in place
        // of the destroyed one.
        AppCompatActivity again = Robolectric.buildActivity(LibraryActivity.class, running.getIntent()).setup(restored).get();
        AppHost.settle();
        current(again).getView().findViewById(R.id.readFragment).performClick();
        // The one-element array lets the lambda, which can capture only effectively final
        // variables, hand out the intent it found.
        Intent[] started = new Intent[1];
        // Each call to `nextStartedActivity` takes an intent out of the queue. The loop therefore
        // passes over other started activities until it reaches `PdfBookActivity`, or until the
        // wait ends.
        assertTrue(AppHost.waitFor(() -> (started[0] = AppHost.nextStartedActivity()) != null && started[0].getComponent() != null
                && PdfBookActivity.class.getName().equals(started[0].getComponent().getClassName())));
        assertEquals("Blackthorn Farm", started[0].getStringExtra("title"));
    }

    @Test
    public void k8_shareGivesTheServersLinkToTheBookWhichOpensTheBookAtTheNextStart() throws Exception {
        ActivityController<AppCompatActivity> running = started();
        AppCompatActivity activity = running.get();
        lanternCoast(activity).findViewById(R.id.shareLinkButton).performClick();
        Intent[] chooser = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (chooser[0] = AppHost.nextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual share intent, and the link is that inner intent's text.
        String link = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith(AppHost.branchUrl(activity)));

        // The link opened in a browser, then the app started again.
        new URL(link).openStream().close();
        running.pause().stop().destroy();
        AppCompatActivity again = AppHost.<AppCompatActivity>launchAccepted().get();
        assertTrue(AppHost.waitFor(() -> shows(again, BookFragment.class, "The Lantern Coast")));
    }

    /**
     * Back is pressed before the share link arrives. The book's progress view must still hide once
     * the request ends, and no chooser may be started for a screen already left.
     */
    @Test
    public void k8_aBookLeftBeforeItsShareLinkComesOpensNoChooser() {
        AppCompatActivity activity = home();
        View book = lanternCoast(activity);
        book.findViewById(R.id.shareLinkButton).performClick();
        activity.onBackPressed();
        // `book` is the view of the screen that was left. Its progress state is read after the
        // fragment has gone, so no other view can satisfy the wait.
        assertTrue(AppHost.waitFor(() -> book.findViewById(R.id.secondaryProgress).getVisibility() == View.GONE));
        assertEquals(null, AppHost.nextStartedActivity());
        assertTrue(current(activity) instanceof MenuCategoryFragment);
    }

    /**
     * Counts, through the whole view tree, every `PageView` whose private `bitmap` field is set. A
     * preview with two pages drawn returns 2, and 0 means nothing has been rendered yet.
     */
    private static int drawnPages(View view) {
        int pages = view instanceof TxtBookViewDelegate.PageView && ReflectionHelpers.getField(view, "bitmap") != null ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pages += drawnPages(((ViewGroup) view).getChildAt(i));
            }
        }
        return pages;
    }

    /**
     * Precondition: the view's text must be `Spanned`. The span whose covered text equals `name`
     * exactly is clicked through `onClick`, and a missing one fails the test.
     */
    private static void tapLink(TextView text, String name) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().equals(name)) {
                link.onClick(text);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no link " + name);
    }

    private static boolean shows(AppCompatActivity activity, Class<? extends Fragment> screen, String text) {
        Fragment fragment = current(activity);
        return screen.isInstance(fragment) && AppHost.texts(fragment.getView()).contains(text);
    }

    /**
     * Builds a fresh holder and binds the position into it, so it works for positions not on
     * screen, such as a range just inserted. It returns the holder's first text, or "" when the
     * row has none.
     */
    private static String firstText(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        List<String> texts = AppHost.texts(holder.itemView);
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /**
     * Leaves the list scrolled to its end. The texts come row after row in adapter order.
     */
    private static List<String> allTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (List<String> row : scrollThrough(list).values()) {
            texts.addAll(row);
        }
        return texts;
    }

    /**
     * `from` is inclusive and `to` exclusive. Every position in that range must have been seen by
     * `scrollThrough`, or `rows.get` returns null and the call fails.
     */
    private static List<String> firstTexts(Map<Integer, List<String>> rows, int from, int to) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i < to; i++) {
            texts.add(rows.get(i).get(0));
        }
        return texts;
    }

    /** The texts of every row by adapter position, as the user scrolls to the end of the list. */
    private static Map<Integer, List<String>> scrollThrough(RecyclerView list) {
        // A `TreeMap` keeps rows ordered by adapter position whatever order they were seen in. A
        // row seen on several passes is simply stored again.
        Map<Integer, List<String>> rows = new TreeMap<>();
        int unchanged = 0;
        // The loop ends after three scrolls in a row add no new position. The last rows are
        // therefore read at least three more times, giving late pages time to load and appear.
        while (unchanged < 3) {
            int before = rows.size();
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                rows.put(list.getChildAdapterPosition(child), AppHost.texts(child));
            }
            list.scrollBy(0, 200);
            AppHost.settle();
            unchanged = rows.size() == before ? unchanged + 1 : 0;
        }
        return rows;
    }

    private static AppCompatActivity home() {
        return started().get();
    }

    /** The app started from its launcher, once the home library shows. */
    private static ActivityController<AppCompatActivity> started() {
        ActivityController<AppCompatActivity> running = AppHost.launchAccepted();
        // "Classics" shows once the home library's lists are on screen. Callers then act on a
        // settled home screen rather than one still loading.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(current(running.get()).getView()).contains("Classics")));
        return running;
    }

    /** Opens The Lantern Coast from Bestsellers, past the start's own requests such as the storage permissions. */
    private static View lanternCoast(AppCompatActivity activity) {
        tapMenuRow(activity, "Bestsellers");
        tapRow(kioskList(activity), "The Lantern Coast");
        // Takes every activity started so far out of the queue, so the next `nextStartedActivity`
        // call sees only what the book screen starts afterwards. The empty body is intended.
        while (AppHost.nextStartedActivity() != null) {
            // the start's own requests
        }
        return current(activity).getView();
    }

    /** The store front's list, once its books are there. */
    private static RecyclerView kioskList(AppCompatActivity activity) {
        assertTrue(AppHost.waitFor(() -> current(activity) instanceof MenuCategoryFragment));
        RecyclerView list = current(activity).getView().findViewById(R.id.libraryRecyclerView);
        // More than four rows means at least one book row follows the banners row and the three
        // categories.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() > 4));
        return list;
    }

    private static Fragment current(AppCompatActivity activity) {
        // Returns null when the container holds no fragment, which would fail the callers that
        // read its view.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    private static void tapRow(RecyclerView list, String text) {
        // Up to 30 passes each check the attached rows, then scroll 100 pixels. Rows are checked
        // at offsets from 0 to 2900 pixels before the test fails.
        for (int i = 0; i < 30; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                if (AppHost.texts(list.getChildAt(c)).contains(text)) {
                    list.getChildAt(c).performClick();
                    AppHost.settle();
                    return;
                }
            }
            list.scrollBy(0, 100);
            AppHost.settle();
        }
        throw new AssertionError("no row " + text);
    }

    private static void tapMenuRow(AppCompatActivity activity, String title) {
        ViewGroup menu = activity.findViewById(R.id.menuContainer);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.menuSectionTitle);
            // `contentEquals` compares against the `CharSequence` as set, which may be styled text
            // rather than a `String`.
            if (text != null && title.contentEquals(text.getText())) {
                menu.getChildAt(i).performClick();
                // Only the main looper's queue is run, not `AppHost.settle`. Callers that need
                // loaded rows wait for them themselves, as `kioskList` does.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }
}
