/*
 * Robolectric tests that drive the app's main activity through its side menu, store, book screens
 * and account form. They check the texts in the fragments container, the activities and services
 * the app starts, toasts and dialogs. Each test calls start() first, then usually register() or
 * logIn(), then the openStoreBook, row, format and download helpers. These helpers read views
 * through the shared activity field and poll background work with AppHost.waitFor and
 * AppHost.settle. The login held by the User singleton and the billing state carry over between
 * tests, so endSession clears both after each one.
 */
package com.evsanex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.activities.PdfBookActivity;
import com.evsanex.audiobook.AudioBookFragment;
import com.evsanex.billing.TestBilling;
import com.evsanex.download.DownloadModule;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.user.PurchaseManager;
import com.evsanex.user.User;
import com.evsanex.view.BookFormatView;
import com.facebook.FacebookActivity;
import com.facebook.internal.WebDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases, downloads of owned books, account and subscriptions (P1 to P7). */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Set by start(); every helper finds its views through it, so start() must run before any of
     * them.
     */
    private AppCompatActivity activity;

    /** The login outlives the app instance here (User keeps the first instance's preferences), so end it. */
    @After
    public void endSession() {
        // @After runs even when a test fails partway, so a test that called TestBilling.setPaid
        // does not leave that state for the next test.
        TestBilling.reset();
        // Logging out only when logged in, since some tests end already logged out.
        if (User.get().isLoggedIn()) {
            User.get().onLogout();
        }
    }

    @Test
    public void p1_freeBookBecomesTheUsersAndAPaidOneStaysClosed() {
        start();
        register();
        openStoreBook("The Orchard House");
        // The paid book shows its price label; after tapping buy the same label is still there,
        // which shows that no purchase went through without payment.
        assertTrue(AppHost.waitFor(() -> texts().contains("Buy USD 0.99")));
        click(R.id.subBlockBuy);
        AppHost.settle();
        assertTrue(texts().contains("Buy USD 0.99"));
        BookFormatView epub = format("EPUB");
        epub.performClick();
        AppHost.settle();
        // For a book the user does not own, tapping a format must neither mark it downloaded nor
        // leave a file behind.
        assertFalse(epub.getDownloadModule().isDownloaded() || epub.getDownloadModule().getFile().exists());

        activity.onBackPressed();
        openStoreBook("The Lantern Coast");
        click(R.id.subBlockBuy);
        // The free book is owned once its "Subscribe" text goes away; it must then appear under My
        // books.
        assertTrue(AppHost.waitFor(() -> !texts().contains("Subscribe")));
        menu("My books");
        assertTrue(AppHost.waitFor(() -> texts().contains("The Lantern Coast")));
    }

    @Test
    public void p2_ownedFormatsDownloadAndOpenInTheirReaders() {
        start();
        register();
        openStoreBook("Small Rain");
        click(R.id.subBlockBuy);
        Intent pdf = download("PDF");
        // download() gives the intent the second tap started, so the reader class and the title
        // extra can be checked here.
        assertEquals(PdfBookActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Small Rain", pdf.getStringExtra("title"));
        Intent txt = download("TXT");
        assertEquals(ReadingActivity.class.getName(), txt.getComponent().getClassName());

        activity.onBackPressed();
        openStoreBook("The Miller's Daughter");
        click(R.id.subBlockBuy);
        Intent fb2 = download("FB2");
        // FB2 has no reader in the app: it goes out as an ACTION_VIEW intent with the FictionBook
        // MIME type, and its data path points at the non-empty downloaded file.
        assertEquals(Intent.ACTION_VIEW, fb2.getAction());
        assertEquals("application/x-fictionbook", fb2.getType());
        assertTrue(new File(fb2.getData().getPath()).length() > 0);
    }

    @Test
    public void p3_myBooksComePagedFromTheServerAndAnEmptyListLeadsToTheStore() {
        start();
        register(); // takes over what was bought on this device while logged out
        // This second fresh account owns nothing, so My books shows its empty state.
        register();
        menu("My books");
        assertTrue(AppHost.waitFor(() -> texts().contains("Go to the store")));
        click(R.id.goToMainPage);
        // The empty-state button must bring back the fragment tagged "kiosk".
        assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("kiosk") != null));

        logIn("shelf@example.com", "shelf123");
        menu("My books");
        assertTrue(AppHost.waitFor(() -> texts().contains("The Lantern Coast")));
        // The Clockmaker is not among the first texts shown; row() then scrolls until it appears
        // and throws AssertionError if it never does, so that call is the assertion for the next
        // page.
        assertFalse(texts().contains("The Clockmaker"));
        row("The Clockmaker");
    }

    @Test
    public void p4_deletingADownloadedBookRemovesItsFile() {
        start();
        register();
        openStoreBook("The Lantern Coast");
        click(R.id.subBlockBuy);
        // The module is taken while the book screen is shown, so the file can still be checked
        // after moving to My books.
        DownloadModule txt = format("TXT").getDownloadModule();
        download("TXT");
        menu("My books");
        View row = row("The Lantern Coast");
        row.findViewById(R.id.deleteButton).performClick();
        AppHost.settle();
        // The delete confirmation is a child fragment of a top-level fragment, so childDialog
        // searches the child managers.
        button(childDialog("deleteDialog"), AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !txt.getFileForOpen().exists()));
        View shown = row("The Lantern Coast");
        // After deletion, the row shows the cloud icon again and hides its delete button.
        assertTrue(AppHost.waitFor(() -> shown.findViewById(R.id.cloud).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, shown.findViewById(R.id.deleteButton).getVisibility());
    }

    @Test
    public void p5_registerLogOutLogInAndRestoreThePassword() {
        start();
        String email = register();
        assertTrue(texts().contains(email));
        // The reference is kept so that after logout the row can be compared with the rebuilt one.
        View accountRow = menuRow("Account");
        click(R.id.logoutButton);
        assertFalse(User.get().isLoggedIn());
        assertNotSame(accountRow, menuRow("Account")); // the side menu is rebuilt for the new state
        assertTrue(texts().contains("Register"));

        logIn(email, "secret1");
        // A login by e-mail and password records "username" as the identity type and the e-mail as
        // its value.
        assertEquals("username", User.get().getIdentityType());
        assertEquals(email, User.get().getIdentityValue());
        // the password travels in the requests' bodies, never in an address
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("parse url: ")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("password=")));

        click(R.id.logoutButton);
        // A known e-mail shows no toast, so the count must stay the same; an unknown one shows the
        // server's message.
        int toasts = ShadowToast.shownToastCount();
        restorePassword(email);
        assertEquals(toasts, ShadowToast.shownToastCount());
        restorePassword("nobody-" + email);
        assertTrue(AppHost.waitFor(() -> "No account with this e-mail".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void p6_subscriptionsShowPricesAndTrialsAndBuyingOneEndsUnpaid() {
        start();
        register();
        // The subscription list needs a logged-in account screen; each offer shows a period, price
        // and trial.
        click(R.id.makeSubscription);
        assertTrue(AppHost.waitFor(() -> texts().containsAll(Arrays.asList(
                "1 month", "USD 4.99 per month", "7 days free", "then USD 3.33 per month"))));
        ((ViewGroup) activity.findViewById(R.id.subscriptionsContainer)).getChildAt(0).performClick();
        AppHost.settle();
        // Without TestBilling.setPaid, tapping an offer opens no dialog tagged "dialog" and leaves
        // the user without a subscription.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(HLApplication.get().getPurchaseManager().getSubscriptionManager().hasSubscription());

        click(R.id.aboutSubscriptions);
        assertTrue(AppHost.waitFor(() -> texts().contains(
                "A year of unlimited reading of the subscription books for USD 39.99, after a free week.")));
    }

    @Test
    public void p7_purchaseRecordsAreSentAgainAtStartUntilTheServerHasThemAndSubscriptionReadingIsReported() {
        // Purchases are paid from here on, so buying and subscribing complete.
        TestBilling.setPaid();
        start();
        String email = register();
        openStoreBook("Harbour Lights");
        click(R.id.subBlockBuy);
        assertTrue(AppHost.waitFor(() -> !texts().contains("Subscribe")));
        AppHost.settle(); // its sale record reaches the server
        new PurchaseManager(HLApplication.get()); // what the next start of the app does first
        // The sale record already reached the server, so a fresh PurchaseManager queues no price
        // report for it.
        assertEquals(0, reports("price=", email));

        subscribeUnsent();
        String second = register(); // a second user on the device subscribes too
        subscribeUnsent();
        // The stored subscription records of both users are sent again, exactly one per user.
        new PurchaseManager(HLApplication.get());
        assertEquals(1, reports("purchased-subscribe", email));
        assertEquals(1, reports("purchased-subscribe", second));
        assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        // A dialog tagged "dialog" appears after the records are sent; its positive button
        // confirms it.
        button((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog"), AlertDialog.BUTTON_POSITIVE).performClick();

        openStoreBook("A Short History of Lighthouses"); // the second user reads through the subscription the server now has
        PdfBookActivity reader = (PdfBookActivity) AppHost.start(download("PDF")).get();
        SharedPreferences tracking = HLApplication.get().getSharedPreferences("trackingPrefs", 0);
        // Polled until the reader handles volume-down and the tracking flag stored under that key
        // is set, which is the report of reading through the subscription.
        assertTrue(AppHost.waitFor(() -> reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null) && tracking.getBoolean("109", false)));
        reader.finish();
        menu("My books");
        row("A Short History of Lighthouses");
        new PurchaseManager(HLApplication.get());
        // After the server has both records, a new start queues no subscription report for either
        // user.
        assertEquals(0, reports("purchased-subscribe", email) + reports("purchased-subscribe", second));
    }

    /** Buys the first subscription offered on the account screen; its record does not go out, as when the app is closed first. */
    private void subscribeUnsent() {
        menu("Account");
        click(R.id.makeSubscription);
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.subscriptionsContainer) != null
                && ((ViewGroup) activity.findViewById(R.id.subscriptionsContainer)).getChildCount() > 0));
        ((ViewGroup) activity.findViewById(R.id.subscriptionsContainer)).getChildAt(0).performClick();
        // Running only the main looper, not AppHost.settle, keeps the queued send from running.
        shadowOf(Looper.getMainLooper()).idle(); // the subscription is bought and its record stored
        // getNextStartedService removes each queued service intent, so the record is never sent
        // and later reports() calls only count what is queued after this point.
        while (shadowOf(HLApplication.get()).getNextStartedService() != null) {
            // its record is not sent
        }
    }

    @Test
    public void aConfirmedPaymentMakesTheAudiobookTheUsersAndItOpensInThePlayer() {
        TestBilling.setPaid();
        start();
        register();
        openStoreBook("Tales of the Lowland");
        click(R.id.subBlockBuy);
        assertTrue(AppHost.waitFor(() -> !texts().contains("Subscribe")));
        AppHost.settle(); // the app shows the book as bought while its purchase record is still on the way
        DownloadModule audio = format("Audio").getDownloadModule();
        // The audio format starts no activity, so download() gives null, but the unpacked folder
        // must hold Info.xml.
        assertNull(download("Audio"));
        assertTrue(new File(audio.getUnpackFolder(), "Info.xml").exists());
        // Opening an audiobook swaps the player fragment into the fragments container.
        assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentsContainer) instanceof AudioBookFragment));
        menu("My books");
        assertTrue(AppHost.waitFor(() -> texts().contains("Tales of the Lowland")));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        start();
        String email = register();
        // Logging out shows the login form again, and a wrong password is then typed for the
        // registered e-mail.
        click(R.id.logoutButton);
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordText)).setText("wrong1");
        click(R.id.loginButton);
        // The toast text comes from the server, and the account screen must stay on its logged-out
        // form.
        assertTrue(AppHost.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(User.get().isLoggedIn());
        assertTrue(texts().contains("Register"));
    }

    @Test
    public void facebookLoginRunsUntilItsServerIsNeededAndEndsWithoutALogin() {
        start();
        menu("Account");
        // start() may restore an earlier login, so the test logs out to reach the Facebook button.
        if (User.get().isLoggedIn()) {
            click(R.id.logoutButton);
        }
        click(R.id.viaFacebookButton);
        // Robolectric does not run the started activity, so the test builds FacebookActivity from
        // the same intent and sets its caller so that a result can be returned.
        Intent login = AppHost.nextStartedActivity();
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, login);
        shadowOf(facebook.get()).setCallingActivity(activity.getComponentName());
        facebook.setup();
        // The Facebook login page opens as a WebDialog; cancelling it ends the login.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
        ShadowDialog.getLatestDialog().cancel(); // the login page cannot load without the server
        AppHost.settle();
        assertTrue(facebook.get().isFinishing());
        // The Facebook result is handed back to the app's activity, as Android would do when
        // FacebookActivity finishes.
        shadowOf(activity).receiveResult(login, shadowOf(facebook.get()).getResultCode(), shadowOf(facebook.get()).getResultIntent());
        AppHost.settle();
        assertFalse(User.get().isLoggedIn());
        assertTrue(texts().contains("Continue with Facebook"));
    }

    private void restorePassword(String email) {
        click(R.id.forgotPasswordLink);
        // The forgot-password dialog's custom view is the e-mail field, so it is cast straight to
        // EditText.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** Purchase reports whose address holds the text, for a user, that the app has started services for and that have not run yet. */
    private static long reports(String text, String email) {
        return shadowOf(HLApplication.get()).getAllStartedServices().stream().map(intent -> String.valueOf(intent.getStringExtra("requestUrl")))
                .filter(url -> url.contains(text) && url.contains(Uri.encode(email))).count();
    }

    private void start() {
        // The activity reached through the launch helper is what every helper works on.
        activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // Leaving the home library while its first lists load crashes it (hlscreens), so wait.
        assertTrue(AppHost.waitFor(() -> texts().contains("Classics")));
        // The queue of started activities is drained so that later nextStartedActivity() calls
        // only see what a test triggers.
        while (AppHost.nextStartedActivity() != null) {
            // the storage permission request of the start
        }
    }

    private List<String> texts() {
        // Only texts inside the fragments container are searched, so assertions refer to the
        // current screen.
        return AppHost.texts(activity.findViewById(R.id.fragmentsContainer));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void menu(String title) {
        menuRow(title).performClick();
        AppHost.settle();
    }

    private View menuRow(String title) {
        ViewGroup menu = activity.findViewById(R.id.menuContainer);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView name = menu.getChildAt(i).findViewById(R.id.menuSectionTitle);
            // contentEquals compares the CharSequence from getText, which need not be a String; a
            // row without a title view is skipped.
            if (name != null && title.contentEquals(name.getText())) {
                return menu.getChildAt(i);
            }
        }
        // A missing row fails the test here instead of with a NullPointerException later.
        throw new AssertionError("no menu row " + title);
    }

    /** Signs up with a fresh e-mail from the account screen. */
    private String register() {
        // nanoTime gives a new address on every call, so each register() creates a new account;
        // all of them use "secret1", which p5 relies on for its login.
        String email = "p" + System.nanoTime() + "@example.com";
        signIn(email, "secret1", R.id.registrationButton);
        return email;
    }

    private void logIn(String email, String password) {
        signIn(email, password, R.id.loginButton);
    }

    /** Fills in the account screen's form, logging out first if needed, and taps the button. */
    private void signIn(String email, String password, int button) {
        menu("Account");
        if (User.get().isLoggedIn()) {
            click(R.id.logoutButton);
        }
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        click(button);
        // Success is awaited both in the User singleton and on screen, where the "Log out" button
        // appears.
        assertTrue(AppHost.waitFor(() -> User.get().isLoggedIn() && texts().contains("Log out")));
    }

    /** Opens a book's screen from the store's best sellers, as a user scrolls to it and taps it. */
    private void openStoreBook(String title) {
        menu("Bestsellers");
        row(title).performClick();
        // The book screen counts as open only once its content container is visible and shows the
        // title.
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.contentContainer) != null
                && activity.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE && texts().contains(title)));
    }

    /** The list row that shows a book's title, scrolling down the list until it comes. */
    private View row(String title) {
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.libraryRecyclerView) != null));
        RecyclerView list = activity.findViewById(R.id.libraryRecyclerView);
        // Up to 20 rounds: each one settles pending work, checks the visible rows, then scrolls
        // half a list height. For example, a list 800 high moves 400 per round, about 7600 in all
        // before failing.
        for (int k = 0; k < 20; k++) {
            AppHost.settle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.bookTitle);
                if (name != null && title.contentEquals(name.getText())) {
                    return list.getChildAt(i);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        throw new AssertionError("no row " + title);
    }

    private BookFormatView format(String label) {
        ViewGroup formats = activity.findViewById(R.id.formatsContainer);
        for (int i = 0; i < formats.getChildCount(); i++) {
            // Every child of the formats container is cast to BookFormatView; any other child
            // would throw ClassCastException.
            BookFormatView view = (BookFormatView) formats.getChildAt(i);
            if (label.contentEquals(((TextView) view.findViewById(R.id.formatLabel)).getText())) {
                return view;
            }
        }
        throw new AssertionError("no format " + label);
    }

    /** Taps a format to download it, then again to open it; gives what the app started. */
    private Intent download(String label) {
        BookFormatView view = format(label);
        view.performClick();
        // The first tap starts the download; the second tap, after it finishes and settles, opens
        // the book.
        assertTrue(AppHost.waitFor(() -> view.getDownloadModule().isDownloaded()));
        AppHost.settle();
        view.performClick();
        // Gives null when the second tap starts no activity, as with the audio format.
        return AppHost.nextStartedActivity();
    }

    private DialogFragment childDialog(String tag) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Gives the first top-level fragment whose child manager holds the tag.
            if (fragment.getChildFragmentManager().findFragmentByTag(tag) != null) {
                return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
            }
        }
        throw new AssertionError("no dialog " + tag);
    }

    private static View button(DialogFragment dialog, int which) {
        // Dialogs may be built with either the framework or the support AlertDialog; the buttons
        // are looked up on whichever type is shown.
        if (dialog.getDialog() instanceof AlertDialog) {
            return ((AlertDialog) dialog.getDialog()).getButton(which);
        }
        return ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(which);
    }
}
