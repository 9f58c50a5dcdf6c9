/*
 * Reads a PDF in the PDF reader and plays an audiobook, reaching each book through the store's
 * Editors' choice list and its format buttons. `download` reuses a module already downloaded in
 * the same JVM, so the tests do not depend on their order. Activities the app starts are queued by
 * Robolectric: `startedReader` takes intents out of that queue until it finds the PDF reader, and
 * `AppHost.start` runs it. `AppRestoreManager.onKioskBookOpen` marks a file as left open, so the
 * next launch starts the reader on it. Playback runs on `ShadowMediaPlayer` with 60-second
 * chapters, and "playing" means the pause button is visible.
 */
package com.evsanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.user.User;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media: a PDF in PdfBookActivity, an audiobook in AudioBookFragment (M1, M2). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Test
    public void m1_readAKioskPdfTurnPagesAndReopenAtThePageKept() throws Exception {
        AppCompatActivity library = launch();
        openStoreBook(library, "Small Rain");
        // If the book still shows as free, it is bought first, and the test waits until the free
        // label is gone. This lets the full PDF format be downloaded.
        if (AppHost.texts(content(library)).contains(" Free")) {
            AppHost.click(library.findViewById(R.id.subBlockBuy));
            assertTrue(AppHost.waitFor(() -> !AppHost.texts(content(library)).contains(" Free")));
        }
        // The module is the book's PDF download for id 113, the same id that keys the tracking
        // counter checked below.
        download(library, "PDF", ModulesProvider.get().forBook(library, 113, "Pdf"));
        tapFormat(library, "PDF");
        Intent intent = startedReader();

        int pages;
        // The page count is read from the downloaded file with PDFBox, so the expected page texts
        // follow the actual file.
        try (PDDocument document = PDDocument.load(new File(intent.getData().getPath()))) {
            pages = document.getNumberOfPages();
        }
        ActivityController<? extends Activity> reader = AppHost.start(intent);
        Activity pdf = reader.get();
        // Next goes to page 2, volume-down to page 3, previous back to page 2.
        assertEquals("1/" + pages, pageText(pdf));
        AppHost.click(pdf.findViewById(R.id.nextButton));
        pdf.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("3/" + pages, pageText(pdf));
        AppHost.click(pdf.findViewById(R.id.prevButton));
        assertEquals("2/" + pages, pageText(pdf));
        SeekBar seekBar = pdf.findViewById(R.id.bookSeekBar);
        // Seek bar progress starts at 0, so `pages - 1` is the last page. The page changes when
        // tracking stops, so the listener's `onStopTrackingTouch` is called by hand after
        // `setProgress`.
        seekBar.setProgress(pages - 1);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(pages + "/" + pages, pageText(pdf));
        // one for each page shown: the first, then four turns
        assertEquals(5, pdf.getSharedPreferences("trackingPrefs", 0).getInt("current_113", 0));

        // The reader is left open, only paused and stopped. The next launch must start it again at
        // the last page it showed.
        reader.pause().stop();
        AppHost.launchAccepted();
        Activity reopened = AppHost.start(startedReader()).get();
        assertEquals(pages + "/" + pages, pageText(reopened));
        // Closing through the top bar finishes the reader and clears the open book, so a later
        // launch starts no reader.
        AppHost.click(reopened.findViewById(R.id.topBarButton));
        assertTrue(reopened.isFinishing());
        AppHost.launchAccepted();
        assertNull(startedReader());
    }

    @Test
    public void m1_aPdfLeftOpenThatCannotBeOpenedSaysSoAndIsNotReopened() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "broken.pdf");
        // Bytes that are not a PDF make the reader's open fail when the next launch starts it.
        Files.write(broken.toPath(), "not a pdf".getBytes("UTF-8"));
        // as the reader leaves it when the app is closed with the book open
        AppRestoreManager.get().onKioskBookOpen(broken, "Broken");
        AppHost.launchAccepted();
        Activity pdf = AppHost.start(startedReader()).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pdf.getString(R.string.book_cannot_open_book), shadowOf(dialog).getTitle().toString());
        AppHost.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the cannot-open dialog must finish the reader and forget the book, checked by
        // the launch after it.
        assertTrue(AppHost.waitFor(pdf::isFinishing));
        AppHost.launchAccepted();
        assertNull(startedReader());
    }

    @Test
    public void m1_aPasswordPdfKeepsItsOpenedDocumentWhenTheScreenTurns() throws Exception {
        File locked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "locked.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            // PDFBox encrypts the file with an owner password and a user password. The reader asks
            // for one, and the user password "reader" is entered into the dialog.
            document.protect(new StandardProtectionPolicy("owner", "reader", new AccessPermission()));
            document.save(locked);
        }
        AppRestoreManager.get().onKioskBookOpen(locked, "Locked");
        AppHost.launchAccepted();
        ActivityController<? extends Activity> reader = AppHost.start(startedReader());
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(asked).getView()).setText("reader");
        AppHost.click(asked.getButton(AlertDialog.BUTTON_POSITIVE));
        AppHost.settle();
        assertEquals("1/2", pageText(reader.get()));

        Activity turned = reader.recreate().get();
        AppHost.settle();
        // After the rebuild the latest dialog is still the password dialog, so no new prompt was
        // shown, and the document opened with the password stays on page 1 of 2.
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1/2", pageText(turned));
    }

    @Test
    public void m2_listenToAnAudiobookPlayPauseNextAndACallPauses() throws Exception {
        AppCompatActivity library = launch();
        DownloadModule ash = openAudiobook(library);
        String info = new String(Files.readAllBytes(new File(ash.getUnpackFolder(), "Info.xml").toPath()), "UTF-8");
        RecyclerView chapters = library.findViewById(R.id.recyclerView);
        // `split` on n occurrences of `<Chapter>` gives n+1 pieces when the text goes on after the
        // last one: two chapters give three pieces, hence the minus one.
        assertEquals(info.split("<Chapter>").length - 1, chapters.getAdapter().getItemCount());
        assertTrue(info.contains("<Name>" + chapterTitle(chapters, 0) + "</Name>"));
        assertTrue(isCurrent(chapters, 0));

        AppHost.click(library.findViewById(R.id.play));
        assertTrue(AppHost.waitFor(() -> playing(library)));
        AppHost.click(library.findViewById(R.id.pause));
        assertFalse(playing(library));
        // Next moves to the second chapter and keeps playing.
        AppHost.click(library.findViewById(R.id.buttonNext));
        assertTrue(AppHost.waitFor(() -> playing(library)));
        assertTrue(isCurrent(chapters, 1));
        // one for each chapter listened to
        assertEquals(2, library.getSharedPreferences("trackingPrefs", 0).getInt("current_110", 0));

        // A ringing broadcast pauses playback, and the idle broadcast after it resumes it.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(AppHost.waitFor(() -> !playing(library)));
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(AppHost.waitFor(() -> playing(library)));

        NotificationManager notifications = (NotificationManager) library.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 must open `LibraryActivity` when tapped.
        Notification service = shadowOf(notifications).getNotification(2);
        assertEquals(LibraryActivity.class.getName(), shadowOf(service.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void m2_theEndOfACallResumesOnlyWhatTheCallPaused() {
        AppCompatActivity library = launch();
        openAudiobook(library);
        AppHost.click(library.findViewById(R.id.play));
        assertTrue(AppHost.waitFor(() -> playing(library)));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(AppHost.waitFor(() -> playing(library)));

        // After the user pauses, a call's end must not resume playback: only a pause made by the
        // call is undone.
        AppHost.click(library.findViewById(R.id.pause));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        AppHost.settle();
        assertFalse(playing(library));
    }

    @Test
    public void m2_chaptersFollowOnToTheEndAndAReopenedScreenPlaysATappedChapter() {
        AppCompatActivity library = launch();
        openAudiobook(library);
        RecyclerView chapters = library.findViewById(R.id.recyclerView);
        int count = chapters.getAdapter().getItemCount();
        AppHost.click(library.findViewById(R.id.play));
        for (int i = 1; i < count; i++) {
            int next = i;
            // Each 61-second idle passes the end of one 60-second chapter. With three chapters,
            // two idles reach chapters 1 and 2, and a third ends playback after the last.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(AppHost.waitFor(() -> isCurrent(chapters, next) && playing(library)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppHost.settle();
        assertFalse(playing(library));

        // Leaving and reopening the audiobook builds a new chapter list. Tapping its first row
        // must start that chapter.
        library.onBackPressed();
        tapFormat(library, "Audio");
        assertTrue(AppHost.waitFor(() -> library.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) library.findViewById(R.id.recyclerView)).getChildCount() > 0));
        RecyclerView reopened = library.findViewById(R.id.recyclerView);
        AppHost.click(reopened.getChildAt(0));
        assertTrue(AppHost.waitFor(() -> isCurrent(reopened, 0) && playing(library)));
    }

    @Test
    public void m2_aChapterThatCouldNotBeOpenedPlaysOnceItCanAndAnUnreadableBookSaysSo() throws Exception {
        AppCompatActivity library = launch();
        DownloadModule ash = openAudiobook(library);
        File info = new File(ash.getUnpackFolder(), "Info.xml");
        String xml = new String(Files.readAllBytes(info.toPath()), "UTF-8");
        // Takes the first chapter file named in `Info.xml`, which is the chapter that play opens
        // first.
        String chapter = xml.substring(xml.indexOf("<FileName>") + "<FileName>".length(), xml.indexOf("</FileName>"));
        // Makes setting that file as the player's data source throw `IOException`, so the first
        // play fails and playback stays off.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                new File(ash.getUnpackFolder(), "Content/Audio/" + chapter).getAbsolutePath()), new IOException("busy"));
        AppHost.click(library.findViewById(R.id.play));
        AppHost.settle();
        assertFalse(playing(library));
        // `resetStaticState` clears the exception, and with it the media info provider, so the
        // 60-second chapters are set again before playing.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost.click(library.findViewById(R.id.play));
        assertTrue(AppHost.waitFor(() -> playing(library)));

        AppHost.click(library.findViewById(R.id.pause));
        library.onBackPressed();
        // A corrupt `Info.xml` makes reopening the audiobook fail with a toast.
        Files.write(info.toPath(), "not a book".getBytes("UTF-8"));
        tapFormat(library, "Audio");
        assertTrue(AppHost.waitFor(() -> "The book cannot be opened".equals(ShadowToast.getTextOfLatestToast())));
        Files.write(info.toPath(), xml.getBytes("UTF-8")); // the later tests of this JVM listen to it
    }

    private static void phone(String state) {
        // Sends the phone-state broadcast that the player watches, with the given call state.
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        call.putExtra(TelephonyManager.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(call);
    }

    /** Logs in as a listener who owns the store's audiobook, then downloads it and opens it. */
    private static DownloadModule openAudiobook(AppCompatActivity library) {
        // Set before anything plays, so every chapter opens with a 60-second length and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost.click(AppHost.find(library.findViewById(R.id.menuContainer), "Account"));
        AppHost.settle();
        // A user logged in by an earlier test is logged out first, so the login form is shown.
        if (User.get().isLoggedIn()) {
            AppHost.click(library.findViewById(R.id.logoutButton));
        }
        ((EditText) library.findViewById(R.id.emailEditText)).setText("listener@example.com");
        ((EditText) library.findViewById(R.id.passwordText)).setText("listen123");
        AppHost.click(library.findViewById(R.id.loginButton));
        assertTrue(AppHost.waitFor(User.get()::isLoggedIn));
        openStoreBook(library, "Tales of the Lowland");
        // The audiobook's download module, for book id 110 and the "Ash" format.
        DownloadModule ash = ModulesProvider.get().forBook(library, 110, "Ash");
        download(library, "Audio", ash);
        tapFormat(library, "Audio");
        assertTrue(AppHost.waitFor(() -> library.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) library.findViewById(R.id.recyclerView)).getChildCount() > 0));
        return ash;
    }

    private static boolean playing(Activity library) {
        // The pause button is visible only while playing, so it stands in for the player state
        // seen by the user.
        return library.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    private static boolean isCurrent(RecyclerView chapters, int row) {
        // `getChildAt` takes the index among laid-out rows. This matches the chapter number only
        // while the list is scrolled to its top.
        return chapters.getChildAt(row).findViewById(R.id.playBadge).getVisibility() == View.VISIBLE;
    }

    private static String chapterTitle(RecyclerView chapters, int row) {
        return ((TextView) chapters.getChildAt(row).findViewById(R.id.chapterTitle)).getText().toString();
    }

    private static AppCompatActivity launch() {
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // leaving the home library while its first lists load crashes it (hlscreens)
        assertTrue(AppHost.waitFor(() -> AppHost.texts(content(activity)).contains("Classics")));
        return activity;
    }

    private static void openStoreBook(AppCompatActivity activity, String title) {
        // Editors' choice is the store list that reaches both books the tests open.
        AppHost.click(AppHost.find(activity.findViewById(R.id.menuContainer), "Editors' choice"));
        assertTrue(AppHost.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.libraryRecyclerView)).getChildCount() > 3));
        RecyclerView list = activity.findViewById(R.id.libraryRecyclerView);
        // Scrolls half a list height at a time, at most 20 times, until the title's row is laid
        // out.
        for (int i = 0; i < 20 && AppHost.find(list, title) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            AppHost.settle();
        }
        AppHost.click(AppHost.find(list, title));
        // "Formats" shows once the book screen has loaded its format buttons.
        assertTrue(AppHost.waitFor(() -> AppHost.find(content(activity), "Formats") != null));
    }

    /** Taps a format and waits for its download to end, unless an earlier test in this JVM left it downloaded. */
    private static void download(Activity activity, String label, DownloadModule module) {
        if (!module.isDownloaded()) {
            tapFormat(activity, label);
            DownloadServiceHelper downloads = HLApplication.get().getDownloadServiceHelper();
            // Waits until the file is in place and the download service no longer reports the
            // module as downloading.
            assertTrue(AppHost.waitFor(() -> module.isDownloaded() && !downloads.isDownloading(module)));
        }
    }

    private static void tapFormat(Activity activity, String label) {
        // The formats container is looked up again on each check, because it appears only once the
        // book screen has loaded.
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.formatsContainer) != null
                && AppHost.find(activity.findViewById(R.id.formatsContainer), label) != null));
        AppHost.click(AppHost.find(activity.findViewById(R.id.formatsContainer), label));
    }

    /** The next reader the app started, passing over the other activities it started. */
    private static Intent startedReader() {
        // Every intent up to and including the reader's is taken out of the queue. Null means the
        // app started no reader, which the tests assert after the reader has been closed or has
        // failed.
        for (Intent intent = AppHost.nextStartedActivity(); intent != null; intent = AppHost.nextStartedActivity()) {
            if (intent.getComponent() != null && PdfBookActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static String pageText(Activity pdf) {
        return ((TextView) pdf.findViewById(R.id.pageNumberTextView)).getText().toString();
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
