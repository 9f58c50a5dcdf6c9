/*
 * Drives the app's home library and reader end to end under Robolectric. Each test launches the
 * library through AppHost, taps rows found by the text they show, and starts the reader activity
 * that the app then asks for. It checks the result through labels such as the page number, toasts,
 * started intents and view visibility. The field library holds the activity of the latest launch,
 * so dialog, showFromMenu and openBookAgain must follow a launchLibrary call in the same test.
 * Page turns come from synthetic touches and are finished by idle, which advances the main looper
 * and draws the window. Before each test the provider's download directory is emptied and storage
 * permissions are granted.
 */
package com.evsanex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.hlscreens.downloadall.CategoryWrapper;
import com.evsanex.hlscreens.downloadall.DownloadAllDb;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper;
import com.evsanex.hlscreens.main.common.BookView;
import com.evsanex.hlscreens.reading.ReadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home library downloads and the reader (H10 to H12, R1 to R8). Pages are drawn, so graphics are native. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {
    /**
     * Set by each launchLibrary call to the activity of that launch. The helpers that read it
     * assume a launch has already happened in the current test.
     */
    private AppCompatActivity library;

    /**
     * Clears the provider on both sides of the file deletion. The first clear lets the lookup
     * below start from an empty provider. The second drops whatever that lookup may have left in
     * it.
     */
    @Before
    public void aDeviceWithoutDownloads() {
        // the app keeps its downloads for the process, and Robolectric runs all tests in one
        ModulesProvider.get().clearModules();
        // A placeholder book id and URL are used only to reach the directory where the provider
        // puts book files. Everything inside it is deleted, but the directory itself is kept.
        delete(ModulesProvider.get().forEvsaNexBook("0", "http://127.0.0.1/none").getFile().getParentFile());
        ModulesProvider.get().clearModules();
        // Both storage permissions are granted up front, because downloads and imports write to
        // storage. A test that needs a denial takes one back itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Deletes the contents of dir depth first, so each subdirectory is emptied before its own
     * delete call. The dir passed in is left in place.
     */
    private static void delete(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                delete(file);
            }
            file.delete();
        }
    }

    @Test
    public void h10_downloadABookAndOpenIt() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        // The list row shows the author in short form while the reader shows the full name, so the
        // reader's two labels are checked on their own.
        assertEquals("Edmund Harrow", text(reader, R.id.authorName));
        assertEquals("The Lantern Coast", text(reader, R.id.title));
    }

    @Test
    public void h10_aFailedDownloadSaysSo() {
        View home = launchLibrary();
        assertTrue(AppHost.waitFor(() -> tapRow(home, "Harrow E.")));
        // A one-element array lets the lambda hand the found row out to the test, since captured
        // locals must be effectively final.
        View[] row = new View[1];
        assertTrue(AppHost.waitFor(() -> (row[0] = row(home, "A Winter at Greyford")) != null));
        // The row is cast to BookView so its download module, and with it the target path, can be
        // read before the tap.
        DownloadModule module = ((BookView) row[0]).getDownloadModule();
        // the place of the file is taken, so it cannot be written
        assertTrue(new File(module.getFile().getPath() + ".zip", "taken").mkdirs());
        row[0].performClick();
        // String.valueOf turns a missing toast into "null", so the condition stays false instead
        // of throwing while no toast has been shown yet.
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The book could not be downloaded")));
        // After the failure no reader is asked for, and the progress overlay has been hidden
        // again.
        assertNull(AppHost.nextStartedActivity());
        assertEquals(View.GONE, library.findViewById(R.id.progressFrame).getVisibility());
    }

    @Test
    public void h10_withoutStoragePermissionATapAsksForItAndTheListStaysUsable() {
        View home = launchLibrary();
        assertTrue(AppHost.waitFor(() -> tapRow(home, "Harrow E.")));
        // taken back in the device settings
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(AppHost.waitFor(() -> tapRow(home, "The Lantern Coast")));
        // Activity.requestPermissions starts an activity with this action and the names extra, so
        // the request shows up as the next started intent.
        Intent asking = AppHost.nextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asking.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asking.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The overlay must not stay up while the request is pending, or the list would take no
        // taps.
        assertEquals(View.GONE, library.findViewById(R.id.progressFrame).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission back, the same row tapped again starts the reader, which shows the
        // list still answers taps.
        assertTrue(tapRow(home, "The Lantern Coast"));
        startReader();
    }

    @Test
    public void h11_aSectionDownloadedByAnOlderVersionIsCachedAgainOnResume() {
        // Marks a section as downloaded in the download-all database, then looks up its wrapper so
        // the restored mark can be cleared.
        DownloadAllDb sections = DownloadAllHelper.get().getDownloadAllDb();
        sections.setDownloaded("klassika", "stihi", "ru");
        CategoryWrapper section = sections.getDownloadedCategories().stream()
                .filter(s -> s.getCategoryId().equals("klassika") && s.getSectionId().equals("stihi")).findFirst().get();
        // as an app version before the "restored" mark left it
        section.setRestored(false);
        launchLibrary();
        // Launching the library must set the mark again. The method reference serves as the
        // condition for waitFor.
        assertTrue(AppHost.waitFor(section::isRestored));
    }

    @Test
    public void h11_downloadAllOfASection() {
        View home = launchLibrary();
        // downloadAll returns the progress dialog once it reports the section done; its positive
        // button closes it.
        downloadAll(home, "Poetry").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Once the whole section is on the device, the control that offers the download is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.downloadAllControl).getVisibility());

        // the poetry of the section opens at once, from the device
        assertTrue(AppHost.waitFor(() -> tapRow(home, "Thorne A.")));
        assertTrue(AppHost.waitFor(() -> row(home, "Evening Verses") != null));
        assertTrue(tapRow(home, "Evening Verses"));
        // The started intent is read at once, without waiting, so the book opened without a
        // further download.
        assertNotNull(AppHost.nextStartedActivity());
    }

    @Test
    public void h11_downloadAllOfASectionWithNoBooksEnds() {
        downloadAll(launchLibrary(), "Drama");
        // Drama has no books, so the download must be over by the time the dialog says it is.
        // isDownloading is asked with the category, section and language ids of that section.
        assertFalse(DownloadAllHelper.get().isDownloading("drama", "plays", "en"));
    }

    /** Downloads all books of a category's section through its control; the progress dialog, once it says they are. */
    private AlertDialog downloadAll(View home, String category) {
        // tapText climbs to the nearest ancestor with a click listener, so a category title inside
        // a larger clickable item still works.
        assertTrue(AppHost.waitFor(() -> tapText(home, category)));
        View control = home.findViewById(R.id.downloadAllControl);
        assertTrue(AppHost.waitFor(() -> control.getVisibility() == View.VISIBLE));
        control.performClick();
        // The first dialog asks for confirmation. Its positive button starts the download and
        // brings up the progress dialog.
        dialog("downloadDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog progress = dialog("downloadAllProgress");
        // The progress dialog is returned only once its window shows the completion text. Callers
        // decide whether to press its button.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(progress.getWindow().getDecorView()).contains("All books of the section are downloaded")));
        return progress;
    }

    @Test
    public void h11_theDownloadAllRowOfABookList() {
        View home = launchLibrary();
        assertTrue(AppHost.waitFor(() -> tapText(home, "Poetry")));
        assertTrue(AppHost.waitFor(() -> tapRow(home, "Thorne A.")));
        assertTrue(AppHost.waitFor(() -> tapRow(home, "Download all books of this section")));
        // The download-all row goes away and the overlay hides once the section is done. row
        // returning null means no visible list shows that text any more.
        assertTrue(AppHost.waitFor(() -> row(home, "Download all books of this section") == null
                && library.findViewById(R.id.progressFrame).getVisibility() == View.GONE));
        // With the section downloaded, a book of it opens without a further download.
        assertTrue(tapRow(home, "Songs of the Lowland"));
        assertNotNull(AppHost.nextStartedActivity());
    }

    @Test
    public void h11_theDownloadAllRowOfSearchResultsLeavesPaidBooksLocked() {
        View home = launchLibrary();
        home.findViewById(R.id.searchButton).performClick();
        AppHost.settle();
        EditText search = home.findViewById(R.id.searchView);
        search.setText("Varro");
        // onEditorAction with IME_ACTION_SEARCH submits the query as the keyboard's search key
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> tapRow(home, "Download all books of this section")));
        AppHost.settle();
        // On Patience is a paid book among the results. After the download-all it must be neither
        // downloading nor on the device.
        DownloadModule module = ((BookView) row(home, "On Patience")).getDownloadModule();
        assertFalse(HLApplication.get().getDownloadServiceHelper().isDownloading(module) || module.isDownloaded());
        assertEquals(View.GONE, library.findViewById(R.id.progressFrame).getVisibility());
    }

    @Test
    public void h12_favouritesAreAddedListedOpenedAndRemoved() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        reader.findViewById(R.id.favorite).performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // Home closes the reader, and back on the library then leaves the book list before the
        // side menu is used.
        reader.findViewById(R.id.home).performClick();
        library.onBackPressed();

        View favourites = showFromMenu("Favourites");
        assertTrue(AppHost.waitFor(() -> tapRow(favourites, "The Lantern Coast")));
        ReadingActivity again = startReader();
        again.findViewById(R.id.favorite).performClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.home).performClick();
        // With the only favourite removed, the Favourites screen shows its empty view.
        assertEquals(View.VISIBLE, showFromMenu("Favourites").findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void r1_pagesTurnAndThePositionIsKept() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        // A book opened for the first time starts at its top, and for this book the label is a
        // percentage.
        assertEquals("0.0%", text(reader, R.id.pageNumber));
        // A tap near the right edge turns forward, and one near the left edge turns back.
        tapPage(reader, 0.9f);
        String second = text(reader, R.id.pageNumber);
        tapPage(reader, 0.9f);
        String third = text(reader, R.id.pageNumber);
        tapPage(reader, 0.1f);
        assertEquals(second, text(reader, R.id.pageNumber));
        // The volume-down key turns forward as a right tap does, back to the third page here.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(reader);
        assertEquals(third, text(reader, R.id.pageNumber));
        assertNotEquals(second, third);
        // Back closes the reader. Reopening from the list the library still shows must restore the
        // position.
        reader.onBackPressed();

        ReadingActivity again = openBookAgain("The Lantern Coast");
        assertEquals(third, text(again, R.id.pageNumber));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void r1_aTabletTurnsSpreadsOfTwoPages() throws Exception {
        StringBuilder text = new StringBuilder();
        // 400 numbered lines make a text long enough for several spreads.
        for (int i = 1; i <= 400; i++) {
            text.append("Line ").append(i).append(" of a long letter.\n");
        }
        ReadingActivity reader = importFile("letter.txt", "text/plain", text.toString().getBytes("UTF-8"));
        // The landscape tablet qualifiers select the resources in which two_pane_book is true.
        assertTrue(reader.getResources().getBoolean(R.bool.two_pane_book));
        tapPage(reader, 0.9f);
        String second = text(reader, R.id.pageNumber);
        tapPage(reader, 0.9f);
        // The labels are compared as numbers through percent. A forward spread must raise the
        // share read, and a back turn must return to the earlier label.
        assertTrue(percent(text(reader, R.id.pageNumber)) > percent(second));
        tapPage(reader, 0.1f);
        assertEquals(second, text(reader, R.id.pageNumber));
    }

    @Test
    public void r2_readAnEpubBookByChaptersAndPages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The EPUB is fetched from the API url in the app's resources, with book id 101 and the
        // hash string from the resources placed in the path.
        URL url = new URL(app.getString(R.string.andronum_api_url) + "/shps_books/101/download/" + app.getString(R.string.andronum_hash) + "/epub");
        byte[] epub;
        try (InputStream in = url.openStream()) {
            epub = in.readAllBytes();
        }
        ReadingActivity reader = importFile("lantern.epub", "application/epub+zip", epub);
        // EPUB pages are labelled "page / total" instead of a percentage. The pattern needs page 1
        // and a total starting with a digit from 2 to 9, e.g. "1 / 37".
        assertTrue(AppHost.waitFor(() -> text(reader, R.id.pageNumber).matches("1 / [2-9]\\d*")));
        // substring(4) drops the leading "1 / " and keeps the total, e.g. "37", so the next label
        // must be "2 / 37".
        String pages = text(reader, R.id.pageNumber).substring(4);
        tapPage(reader, 0.9f);
        assertEquals("2 / " + pages, text(reader, R.id.pageNumber));

        reader.findViewById(R.id.contents).performClick();
        AppHost.settle();
        View contents = reader.findViewById(R.id.fragmentsContainer);
        assertTrue(AppHost.texts(contents).containsAll(Arrays.asList("Chapter I. The Keeper", "Chapter II. The Stranger")));
        assertTrue(tapRow(contents, "Chapter III. The Box"));
        idle(reader);
        String chapter = text(reader, R.id.pageNumber);
        // The page number before the first space is parsed. After a jump to the third chapter it
        // must lie past page 2.
        assertTrue(Integer.parseInt(chapter.substring(0, chapter.indexOf(' '))) > 2);
    }

    @Test
    public void r3_readerBarsGoHomeSwitchToNightShareAndCopyTheLink() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        // A tap in the middle of the page shows the action bars instead of turning.
        tapPage(reader, 0.5f);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.actionBars).getVisibility());

        reader.findViewById(R.id.nightMode).performClick();
        TextView title = reader.findViewById(R.id.title);
        // Night mode is checked through the title's colour, which must equal the night label
        // colour resource.
        assertEquals(reader.getResources().getColor(R.color.hl_reading_labels_text_color_night), title.getCurrentTextColor());

        reader.findViewById(R.id.link).performClick();
        // The expected link is the API url resource followed by the read path of this book.
        String link = reader.getString(R.string.hl_api_url) + "/read/a1/b1";
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // The share is a view intent, so an activity that takes https views is registered before
        // the button is pressed.
        installBrowser();
        reader.findViewById(R.id.social).performClick();
        reader.findViewById(R.id.fb).performClick();
        Intent share = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // The book link travels as the u query parameter of the view intent's data.
        assertEquals(link, share.getData().getQueryParameter("u"));

        reader.findViewById(R.id.home).performClick();
        // Home finishes the reader rather than leaving it under the library.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void r4_readingSettingsApplyToThePageAndAreKept() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        tapPage(reader, 0.9f);
        double before = percent(text(reader, R.id.pageNumber));
        // The percentage after one forward turn at the default size is kept for comparison, then
        // the page is turned back to the start.
        tapPage(reader, 0.1f);

        // A middle tap opens the bars so that the settings button can be pressed.
        tapPage(reader, 0.5f);
        reader.findViewById(R.id.settings).performClick();
        AppHost.settle();
        View settings = reader.findViewById(R.id.fragmentsContainer);
        // Four presses of the plus button; the reopened settings later expect a 24sp sample.
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.buttonFontSizePlus).performClick();
        }
        settings.findViewById(R.id.dejavu).performClick();
        settings.findViewById(R.id.textAlignLeft).performClick();
        // the brightness bar touched and let go where it is keeps the brightness it shows
        SeekBar brightness = settings.findViewById(R.id.brightnessSeekBar);
        // The listener sits in a private field of SeekBar, so reflection is used to send the touch
        // start and stop straight to it.
        SeekBar.OnSeekBarChangeListener bar = ReflectionHelpers.getField(brightness, "mOnSeekBarChangeListener");
        bar.onStartTrackingTouch(brightness);
        bar.onStopTrackingTouch(brightness);
        settings.findViewById(R.id.topBarButton).performClick();
        idle(reader);
        // The window brightness must be (progress + 1) / 255, e.g. progress 127 gives 128 / 255,
        // about 0.502, within 0.001.
        assertEquals((brightness.getProgress() + 1) / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001);
        tapPage(reader, 0.5f);
        tapPage(reader, 0.9f);
        // larger letters: less of the book on a page
        assertTrue(percent(text(reader, R.id.pageNumber)) < before);

        reader.findViewById(R.id.home).performClick();
        ReadingActivity again = openBookAgain("The Lantern Coast");
        tapPage(again, 0.5f);
        again.findViewById(R.id.settings).performClick();
        AppHost.settle();
        View kept = again.findViewById(R.id.fragmentsContainer);
        // 24sp in pixels is 24 times scaledDensity, e.g. 48 px at a scaledDensity of 2, and the
        // sample must match within 0.1 px.
        assertEquals(24 * again.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) kept.findViewById(R.id.textSample)).getTextSize(), 0.1);
        // The chosen font and alignment show as selected buttons in the reopened settings.
        assertTrue(kept.findViewById(R.id.dejavu).isSelected());
        assertTrue(kept.findViewById(R.id.textAlignLeft).isSelected());
    }

    @Test
    public void r5_contentsAndBookmarks() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        // The bookmark is made on the first page, which is where it later leads back to.
        reader.findViewById(R.id.makeBookmark).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());

        reader.findViewById(R.id.contents).performClick();
        AppHost.settle();
        View contents = reader.findViewById(R.id.fragmentsContainer);
        // A tap on a contents row jumps to that chapter, which lies past the middle of this book.
        assertTrue(tapRow(contents, "Chapter III. The Box"));
        AppHost.settle();
        double chapter = percent(text(reader, R.id.pageNumber));
        assertTrue(chapter > 50);

        reader.findViewById(R.id.contents).performClick();
        AppHost.settle();
        // The same container switches to the bookmarks tab of contents.
        contents.findViewById(R.id.bookmarks).performClick();
        assertTrue(AppHost.waitFor(() -> tapRow(contents, "Bookmark 1")));
        AppHost.settle();
        // The bookmark leads back to the start of the book, shown as 0.0%.
        assertEquals("0.0%", text(reader, R.id.pageNumber));

        reader.findViewById(R.id.contents).performClick();
        AppHost.settle();
        contents.findViewById(R.id.bookmarks).performClick();
        AppHost.settle();
        View[] bookmark = new View[1];
        assertTrue(AppHost.waitFor(() -> (bookmark[0] = row(contents, "Bookmark 1")) != null));
        // Each bookmark row has its own remove button. After a press the row must be gone from the
        // list.
        bookmark[0].findViewById(R.id.removeButton).performClick();
        AppHost.settle();
        assertNull(row(contents, "Bookmark 1"));
    }

    @Test
    public void r6_searchInTheBookAndGoToAHit() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        reader.findViewById(R.id.search).performClick();
        AppHost.settle();
        View search = reader.findViewById(R.id.fragmentsContainer);
        EditText field = search.findViewById(R.id.searchView);
        field.setText("promise");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // a query under three letters sent while that search runs leaves no progress shown
        field.setText("pr");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        // INVISIBLE, not GONE, is the hidden state the progress bar must end in.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar).getVisibility());
        field.setText("promise");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The hit row shows text around the match. Tapping it moves the reader past 80% of the
        // book.
        assertTrue(AppHost.waitFor(() -> tapRow(search, "promise, not by men.")));
        AppHost.settle();
        assertTrue(percent(text(reader, R.id.pageNumber)) > 80);
    }

    @Test
    public void r7_importAFileAndOpenItAgainFromMyFiles() throws Exception {
        ReadingActivity reader = importFile("notes.txt", "text/plain", "Notes of a reader, kept in a file.\n".getBytes("UTF-8"));
        assertEquals("0.0%", text(reader, R.id.pageNumber));
        // Back closes the imported book, and My files must then list it under its file name.
        reader.onBackPressed();

        launchLibrary();
        View files = showFromMenu("My files");
        assertTrue(AppHost.waitFor(() -> tapRow(files, "notes.txt")));
        // The reader started from My files must get the same PATH extra as the one started by the
        // import.
        assertEquals(reader.getIntent().getStringExtra(ReadingActivity.PATH), startReader().getIntent().getStringExtra(ReadingActivity.PATH));
    }

    @Test
    public void r8_theBookLeftOpenReopensAtTheNextStart() {
        ReadingActivity reader = openBook("Harrow E.", "The Lantern Coast");
        tapPage(reader, 0.9f);
        String page = text(reader, R.id.pageNumber);

        // the app is gone with the book open, and started again
        AppHost.launchAccepted();
        // At the new start the app asks for the reader by itself, with the same book at the same
        // page.
        ReadingActivity again = startReader();
        assertEquals("The Lantern Coast", text(again, R.id.title));
        assertEquals(page, text(again, R.id.pageNumber));

        // a book closed stays closed
        again.findViewById(R.id.home).performClick();
        AppHost.launchAccepted();
        // After a closed book, no activity is asked for at the new start.
        assertNull(AppHost.nextStartedActivity());
    }

    /** Launches the app, taps the author and the book; the reader the app starts once it has the book. */
    private ReadingActivity openBook(String author, String title) {
        View home = launchLibrary();
        // Each tap goes through waitFor, because the author list and then the book list fill after
        // the launch.
        assertTrue(AppHost.waitFor(() -> tapRow(home, author)));
        assertTrue(AppHost.waitFor(() -> tapRow(home, title)));
        return startReader();
    }

    /** Taps the book in the list still shown by the library, once the reader is closed. */
    private ReadingActivity openBookAgain(String title) {
        // The tag evsanex names the home library fragment, and its view still holds the book list.
        View home = library.getSupportFragmentManager().findFragmentByTag("evsanex").getView();
        assertTrue(AppHost.waitFor(() -> tapRow(home, title)));
        return startReader();
    }

    /** Opens the side menu and taps the entry; the screen it shows. */
    private View showFromMenu(String entry) {
        View menu = library.findViewById(R.id.menuButton);
        (menu != null ? menu : library.findViewById(R.id.topBarButton)).performClick();
        idle(library);
        // The entry is searched only within the navigation drawer fragment, so the same text
        // elsewhere on screen is not tapped.
        assertTrue(tapText(library.findViewById(R.id.navigationDrawerFragment), entry));
        AppHost.settle();
        // The screen the entry opened is read from the main fragment container once things have
        // settled.
        return library.findViewById(R.id.fragmentsContainer);
    }

    /** A device with a web browser, for links and shares. */
    private static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter takes only https data in the default category, the scheme of the share links
        // checked here.
        filter.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent keeps a second call from adding the browser twice.
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
    }

    private View launchLibrary() {
        // Each call replaces library with the activity of a new launch and returns the view of its
        // home library fragment.
        library = AppHost.<AppCompatActivity>launchAccepted().get();
        return library.getSupportFragmentManager().findFragmentByTag("evsanex").getView();
    }

    /** Starts the reader the app asked for and waits for its first page. */
    private static ReadingActivity startReader() {
        Intent[] started = new Intent[1];
        // The next started intent is taken and started through AppHost, since the test itself has
        // to launch it.
        assertTrue(AppHost.waitFor(() -> (started[0] = AppHost.nextStartedActivity()) != null));
        ReadingActivity reader = (ReadingActivity) AppHost.start(started[0]).get();
        // The reader is returned only once its progress container is gone, so the first page is
        // up.
        assertTrue(AppHost.waitFor(() -> reader.findViewById(R.id.progressContainer).getVisibility() == View.GONE));
        return reader;
    }

    /** Taps the page at a share of its width, as a finger does, a while after the last tap. */
    private static void tapPage(Activity reader, float x) {
        // The first child of bookView takes the touches. x is a share of its width, e.g. 0.9 on a
        // 1000 px pager taps at 900 px, at half its height.
        View pager = ((ViewGroup) reader.findViewById(R.id.bookView)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * x, pager.getHeight() / 2f, 0));
        // The up comes 50 ms after the down at the same point: a short tap, not a long press or a
        // drag.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pager.getWidth() * x, pager.getHeight() / 2f, 0));
        // idle afterwards lets time pass, so the next tap is not taken as the second half of a
        // double tap.
        idle(reader);
    }

    /**
     * Lets a second pass and draws the screen as it does meanwhile, so that page turns end (they
     * move on drawing) and taps are not taken for double taps.
     */
    private static void idle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // One ARGB_8888 bitmap of the window's size is reused as the target of every draw.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Three rounds of 500 ms of main-looper time, each followed by a draw, let animations that
        // advance on drawing move on.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            screen.draw(new Canvas(frame));
        }
        AppHost.settle();
    }

    /** Opens a file of the device with the app, as a file manager does. */
    private ReadingActivity importFile(String name, String type, byte[] content) throws Exception {
        // The file is written under Download in external storage, so it can be opened as a file
        // manager would open it.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        // MATCH_DEFAULT_ONLY finds the app's activity that takes views of this type, and its
        // component is set on the intent explicitly.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        // The handler then asks for the reader, which startReader picks up as the next started
        // intent.
        AppHost.start(view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        return startReader();
    }

    private static double percent(String label) {
        // Strips the percent sign, e.g. "12.5%" gives 12.5. A "page / total" label would throw
        // NumberFormatException here.
        return Double.parseDouble(label.replace("%", ""));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown dialog of the home library screen with that tag, once it is up. */
    private AlertDialog dialog(String tag) {
        Fragment home = library.getSupportFragmentManager().findFragmentByTag("evsanex");
        DialogFragment[] dialog = new DialogFragment[1];
        // Dialogs are child fragments of the home library fragment, so its child manager is
        // searched. A dialog fragment counts only once its Dialog exists.
        assertTrue(AppHost.waitFor(() -> (dialog[0] = (DialogFragment) home.getChildFragmentManager().findFragmentByTag(tag)) != null
                && dialog[0].getDialog() != null));
        return (AlertDialog) dialog[0].getDialog();
    }

    /** Taps a shown text, or what holds it if the text itself takes no taps. */
    static boolean tapText(View root, String text) {
        // A hidden view hides all its children, so the search stops there.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View view = root;
            // Climbs to the nearest ancestor with a click listener. If none has one, the top view
            // is clicked, and performClick then returns false.
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        // Children are searched in order, and the first match that took the tap ends the search.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the row of a shown list that shows the text; false while there is none. */
    static boolean tapRow(View root, String text) {
        View row = row(root, text);
        if (row != null) {
            row.performClick();
        }
        return row != null;
    }

    /** The row of a shown list that shows the text, or null; lists scroll on as a user looks. */
    static View row(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row matches if any text it shows contains the given text, e.g. "promise, not
                // by men." also matches a row showing "a promise, not by men.".
                if (AppHost.texts(list.getChildAt(i)).stream().anyMatch(shown -> shown.contains(text))) {
                    return list.getChildAt(i);
                }
            }
            // A RecyclerView only holds views for rows on screen. When nothing matches, it scrolls
            // down half its height, or back to the top once it can go no further, so repeated
            // calls under waitFor reach every row. This call still returns null.
            list.scrollBy(0, list.canScrollVertically(1) ? list.getHeight() / 2 : -100000);
        } else if (root instanceof ViewGroup) {
            // Other groups are searched depth first, and the first row found is returned.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = row(((ViewGroup) root).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
