/*
 * Checks the library activity's start-up and the jobs run around it under Robolectric. This covers
 * the home library and its categories, the storage and privacy prompts, the side menu and tablet
 * panels, the offline banner, and links from push notifications and a link service. It also covers
 * the test activity and the repacking and removal of earlier downloads. Each test launches through
 * AppHost, then finds fragments by container id or tag and presses dialog buttons by their android
 * ids. Notifications reach the app through its notificationHandler field, and download state is
 * prepared before launch with files in the provider's root directory, preferences and a Realm
 * record.
 */
package com.evsanex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.activities.TestActivity;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.bookview.BookView;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.AccountFragment;
import com.evsanex.fragments.BookFragment;
import com.evsanex.fragments.library.CategoriesFragment;
import com.evsanex.fragments.library.MenuCategoryFragment;
import com.evsanex.fragments.library.UserBooksFragment;
import com.evsanex.hlscreens.EvsaNexFragment;
import com.evsanex.hlscreens.imported.ImportedBooksFragment;
import com.evsanex.hlscreens.main.about.AboutFragment;
import com.evsanex.hlscreens.main.favorites.FavoritesFragment;
import com.evsanex.hlscreens.main.market.MarketRedirectFragment;
import com.evsanex.user.DownloadedFile;
import com.evsanex.user.HLRealmMigration;
import com.evsanex.user.SubscriptionManager;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the jobs of the shell (S1 to S9). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void s1_startOpensTheHomeLibraryWithItsCategoriesFromTheServer() {
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // The home library is the fragment tagged evsanex. Its categories come from the server, so
        // their text is waited for.
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        assertTrue(home instanceof EvsaNexFragment);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home.getView()).contains("Classics")));
    }

    @Test
    public void s1_firstStartAsksForStorageOnceAndSaysSoWhenDenied() {
        Activity activity = AppHost.launchAccepted().get();
        // No toast appears before an answer, because the request alone says nothing.
        assertNull(ShadowToast.getLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric records the last requestPermissions call, and write storage must be the only
        // permission asked for.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The denial is fed back with the same request code, and the app must then show its
        // not-allowed toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.hl_not_allowed_write_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s2_privacyPolicyIsAskedUntilAccepted() {
        // With plain launch the policy is not marked accepted beforehand, so the dialog tagged
        // PrivacyPolicyFragment is expected.
        AppCompatActivity activity = AppHost.<AppCompatActivity>launch().get();
        DialogFragment policy = dialog(activity, "PrivacyPolicyFragment");
        assertTrue(texts(policy).contains(activity.getString(R.string.privacy_policy_accept)));
        // button1 is the positive button. Accepting closes the dialog and stores
        // PRIVACY_POLICY_ACCEPTED as true in the subs_ad_view preferences.
        press(policy, android.R.id.button1);
        assertNull(dialog(activity, "PrivacyPolicyFragment"));
        assertTrue(activity.getSharedPreferences("subs_ad_view", 0).getBoolean(LibraryActivity.PRIVACY_POLICY_ACCEPTED, false));

        // A second launch finds the stored acceptance and shows no dialog.
        assertNull(dialog(AppHost.<AppCompatActivity>launch().get(), "PrivacyPolicyFragment"));
    }

    @Test
    public void s2_decliningThePrivacyPolicyClosesTheApp() {
        AppCompatActivity activity = AppHost.<AppCompatActivity>launch().get();
        // button2, the negative button, declines. The activity finishes and nothing is stored, so
        // the next launch asks again.
        press(dialog(activity, "PrivacyPolicyFragment"), android.R.id.button2);
        assertTrue(activity.isFinishing());
        assertNotNull(dialog(AppHost.<AppCompatActivity>launch().get(), "PrivacyPolicyFragment"));
    }

    @Test
    public void s3_eachSideMenuRowOpensItsScreen() {
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        View home = activity.getSupportFragmentManager().findFragmentByTag("evsanex").getView();
        // The menu button is looked up in the home fragment's view, which may not hold it right
        // after launch, so it is waited for.
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.menuButton) != null));
        home.findViewById(R.id.menuButton).performClick();
        // The first super category's row is named at run time from SuperCategory, not from a fixed
        // string.
        String superCategory = SuperCategory.getSuperCategories(activity).get(0).getName();
        // Each row opens its screen in the main container, and the last row brings back the home
        // library.
        assertOpens(activity, superCategory, R.id.fragmentsContainer, MenuCategoryFragment.class);
        assertOpens(activity, activity.getString(R.string.all_categories), R.id.fragmentsContainer, CategoriesFragment.class);
        assertOpens(activity, activity.getString(R.string.my_books), R.id.fragmentsContainer, UserBooksFragment.class);
        assertOpens(activity, activity.getString(R.string.hl_favorites_section_title), R.id.fragmentsContainer, FavoritesFragment.class);
        assertOpens(activity, activity.getString(R.string.my_files_section), R.id.fragmentsContainer, ImportedBooksFragment.class);
        assertOpens(activity, activity.getString(R.string.account), R.id.fragmentsContainer, AccountFragment.class);
        assertOpens(activity, activity.getString(R.string.info), R.id.fragmentsContainer, AboutFragment.class);
        assertOpens(activity, activity.getString(R.string.home_lib_section), R.id.fragmentsContainer, EvsaNexFragment.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void s3_onATabletSidePanelsOpenBesideTheLibrary() {
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // On sw600dp these screens open in settingsFragmentContainer, beside the library.
        assertOpens(activity, activity.getString(R.string.account), R.id.settingsFragmentContainer, AccountFragment.class);
        assertOpens(activity, activity.getString(R.string.info), R.id.settingsFragmentContainer, AboutFragment.class);
        assertOpens(activity, activity.getString(R.string.my_files_section), R.id.settingsFragmentContainer, ImportedBooksFragment.class);
        assertOpens(activity, activity.getString(R.string.hl_favorites_section_title), R.id.settingsFragmentContainer, FavoritesFragment.class);
        ((LibraryActivity) activity).showMarketFragment();
        assertTrue(AppHost.waitFor(() -> opened(activity, R.id.settingsFragmentContainer) instanceof MarketRedirectFragment));
        // The library stays in the main container while the side panel changes.
        assertTrue(opened(activity, R.id.fragmentsContainer) instanceof EvsaNexFragment);
    }

    @Test
    public void s4_noInternetBannerShowsClosesAndFollowsTheConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile are reported disconnected before launch, so the banner is up at
        // start.
        offline(connectivity);
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        View banner = activity.findViewById(R.id.noInetView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.findViewById(R.id.noInetClose).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // A connectivity broadcast while still offline shows the closed banner again.
        connectivityChanged();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With wifi connected, the next broadcast hides the banner.
        network(connectivity, ConnectivityManager.TYPE_WIFI, true);
        connectivityChanged();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void s4_bannerCloseButtonStillWorksAfterRotation() {
        offline((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // recreate rebuilds the activity as a rotation does, and the close button of the new view
        // must still hide the banner.
        Activity activity = AppHost.launchAccepted().recreate().get();
        activity.findViewById(R.id.noInetClose).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.noInetView).getVisibility());
    }

    @Test
    public void s5_pushNotificationOpensTheBookItLinks() throws Exception {
        ActivityController<AppCompatActivity> running = AppHost.launchAccepted();
        // The handler asks for the library activity with the custom URL in its NOTIFICATION extra.
        openNotification("homlib://openBook?id=101");
        Intent intent = AppHost.nextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("homlib://openBook?id=101", intent.getStringExtra(LibraryActivity.NOTIFICATION));
        // newIntent delivers the intent to the running activity instead of starting a new one. The
        // book with id 101 must then be shown.
        running.newIntent(intent);
        assertTrue(AppHost.waitFor(() -> showsBook(running.get(), "The Lantern Coast")));
    }

    @Test
    public void s5_notificationsLinkToACategoryOrAWebPageOrNothing() throws Exception {
        // The policy is marked accepted so that the activities started below open without its
        // dialog.
        accepted();
        openNotification("homlib://openCategory?id=klassika&lang=ru");
        AppCompatActivity activity = (AppCompatActivity) AppHost.start(AppHost.nextStartedActivity()).get();
        // The opened screen must show the category's language code and a heading from the server.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(opened(activity, R.id.fragmentsContainer).getView()).containsAll(Arrays.asList("ru", "Проза"))));

        String page = "http://example.org/news";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        browser.isDefault = true;
        // A ResolveInfo marked default is registered for exactly this view intent, so the page
        // resolves to a browser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        openNotification(page);
        AppHost.start(AppHost.nextStartedActivity());
        // The library started from the notification passes a web link on as a view intent with the
        // page as its data.
        Intent web = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(page, web.getDataString());

        // Without additional data, the library started from the notification shows the home
        // library.
        openNotification(null);
        AppCompatActivity plain = (AppCompatActivity) AppHost.start(AppHost.nextStartedActivity()).get();
        AppHost.settle();
        assertTrue(opened(plain, R.id.fragmentsContainer) instanceof EvsaNexFragment);
    }

    @Test
    public void s6_aBranchLinkOpenedBeforeTheFirstStartOpensTheBookItLinks() throws Exception {
        // A link to a book made on Branch's link service through its API, then opened in a browser.
        HttpURLConnection made = (HttpURLConnection) new URL(AppHost.branchUrl(RuntimeEnvironment.getApplication()) + "v1/url").openConnection();
        made.setDoOutput(true);
        // The POST body carries the deep link in data.url, and the service's JSON reply holds the
        // short link in url.
        made.getOutputStream().write("{\"data\":{\"url\":\"homlib://openBook?id=101\"}}".getBytes(StandardCharsets.UTF_8));
        // Scanner with \A as its delimiter reads the whole reply as one token.
        String link = new JSONObject(new Scanner(made.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("url");
        // Opening the link makes the browser visit that comes before the app's first start.
        new URL(link).openStream().close();

        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // The first start must then show the linked book.
        assertTrue(AppHost.waitFor(() -> showsBook(activity, "The Lantern Coast")));
    }

    @Test
    public void s7_testActivityOpensWithItsBookView() {
        Activity activity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)).get();
        View bookView = activity.findViewById(R.id.bookView);
        // The view with id bookView must be this package's bookview BookView and shown on screen.
        assertTrue(bookView instanceof BookView);
        assertTrue(bookView.isShown());
    }

    @Test
    public void s8_oldTxtDownloadsAreRepackedOnceAtStart() throws Exception {
        // oldDownload writes a .txt into the provider's root directory before launch.
        File old = oldDownload("s8-repack.txt");
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // button1 on the zipConfirm dialog agrees to repacking.
        press(dialog(activity, "zipConfirm"), android.R.id.button1);
        File zip = new File(old.getPath() + ".zip");
        // Repacking writes a .zip next to the .txt under the same name plus .zip, and removes the
        // .txt.
        assertTrue(AppHost.waitFor(() -> zip.exists() && !old.exists()));
        DialogFragment progress = dialog(activity, "zipProgressDialog");
        assertTrue(AppHost.waitFor(() -> texts(progress).contains(activity.getString(R.string.hl_zip_complete))));
        try (ZipFile archive = new ZipFile(zip)) {
            // The archive holds the text as an entry under the file's own name.
            assertNotNull(archive.getEntry("s8-repack.txt"));
        }
        press(progress, android.R.id.button1);
        // Pressing the positive button of the progress dialog closes it.
        assertNull(dialog(activity, "zipProgressDialog"));

        // With no .txt left, a new launch does not ask again.
        assertNull(dialog(AppHost.<AppCompatActivity>launchAccepted().get(), "zipConfirm"));
        // The zip is removed so that later tests do not find it.
        zip.delete();
    }

    @Test
    public void s8_answeringNoKeepsTheTxtAndAsksAgain() throws Exception {
        File old = oldDownload("s8-keep.txt");
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // button2, the negative button, declines the repacking.
        press(dialog(activity, "zipConfirm"), android.R.id.button2);
        AppHost.settle();
        assertTrue(old.exists());
        // The .txt is still there, so the next launch asks again.
        assertNotNull(dialog(AppHost.<AppCompatActivity>launchAccepted().get(), "zipConfirm"));
        // The file is removed so that later tests do not find it.
        old.delete();
    }

    @Test
    public void s9_lapsedSubscriptionDownloadsAreRemovedWhenConfirmed() throws Exception {
        // subscriptionDownload sets the had-subscription flag and records the file in Realm before
        // launch.
        File book = subscriptionDownload("s9-remove.pdf");
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        // The confirm dialog may come up some time after launch, so it is waited for.
        assertTrue(AppHost.waitFor(() -> dialog(activity, "removeConfirm") != null));
        press(dialog(activity, "removeConfirm"), android.R.id.button1);
        assertTrue(AppHost.waitFor(() -> dialog(activity, "removeProgress") != null
                && texts(dialog(activity, "removeProgress")).contains(activity.getString(R.string.hl_remove_complete))));
        assertFalse(book.exists());
        // After removal no file is left in the list of files to remove.
        assertTrue(subscriptions().fileToRemoveSync().isEmpty());
    }

    @Test
    public void s9_keepingTheBooksLeavesTheFiles() throws Exception {
        File book = subscriptionDownload("s9-keep.pdf");
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        assertTrue(AppHost.waitFor(() -> dialog(activity, "removeConfirm") != null));
        // button3, the neutral button, keeps the books.
        press(dialog(activity, "removeConfirm"), android.R.id.button3);
        AppHost.settle();
        assertNull(dialog(activity, "removeConfirm"));
        assertTrue(book.exists());
        // The record is kept, so one file is still listed for removal.
        assertEquals(1, subscriptions().fileToRemoveSync().size());
        // The book is removed so that later tests do not find it.
        book.delete();
    }

    private static void assertOpens(AppCompatActivity activity, String row, int container, Class<? extends Fragment> screen) {
        // Rows of menuContainer are matched by the exact text of their menuSectionTitle, and the
        // last match is the one clicked.
        ViewGroup menu = activity.findViewById(R.id.menuContainer);
        View rowView = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.menuSectionTitle);
            if (title != null && title.getText().toString().equals(row)) {
                rowView = menu.getChildAt(i);
            }
        }
        rowView.performClick();
        // The row text is the assertion message, so a failure names the row.
        assertTrue(row, AppHost.waitFor(() -> screen.isInstance(opened(activity, container))));
    }

    private static Fragment opened(AppCompatActivity activity, int container) {
        // findFragmentById gives the fragment now shown in that container, or null.
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static boolean showsBook(AppCompatActivity activity, String title) {
        Fragment fragment = opened(activity, R.id.fragmentsContainer);
        // Matches only a BookFragment whose view is built and shows the title.
        return fragment instanceof BookFragment && fragment.getView() != null && AppHost.texts(fragment.getView()).contains(title);
    }

    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // Pending transactions run first, so a dialog shown or dismissed just before is found or
        // gone.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static List<String> texts(DialogFragment fragment) {
        return AppHost.texts(fragment.getDialog().getWindow().getDecorView());
    }

    /** Taps a dialog button: android.R.id.button1 positive, button2 negative, button3 neutral. */
    private static void press(DialogFragment fragment, int button) {
        Dialog dialog = fragment.getDialog();
        dialog.findViewById(button).performClick();
        // The result is ignored. The call, with a condition true at once, is made for what
        // AppHost.waitFor does meanwhile.
        AppHost.waitFor(() -> true);
    }

    private static void offline(ConnectivityManager connectivity) {
        network(connectivity, ConnectivityManager.TYPE_WIFI, false);
        network(connectivity, ConnectivityManager.TYPE_MOBILE, false);
    }

    private static void network(ConnectivityManager connectivity, int type, boolean connected) {
        // ShadowNetworkInfo.newInstance takes the detailed state, type, subtype 0, availability
        // true and state. connected picks the CONNECTED pair, otherwise the DISCONNECTED pair.
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static void connectivityChanged() {
        // The broadcast tells receivers that the connection changed, and the following waitFor
        // call lets them run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> true);
    }

    private static void accepted() {
        // apply writes in the background, but later reads of the same SharedPreferences in the
        // process already see the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("subs_ad_view", 0).edit()
                .putBoolean(LibraryActivity.PRIVACY_POLICY_ACCEPTED, true).apply();
    }

    /** Opens a push notification as OneSignal 3 hands it to the app's handler. */
    private static void openNotification(String customUrl) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // customURL in additionalData carries the link, and a null link sends no additional data
        // at all.
        result.notification.payload.additionalData = customUrl == null ? null : new JSONObject().put("customURL", customUrl);
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        // The handler is read from the application's private notificationHandler field and called
        // directly with an Opened action.
        OneSignal.NotificationOpenedHandler handler = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "notificationHandler");
        handler.notificationOpened(result);
    }

    /** A plain-text download left by an old version of the app. */
    private static File oldDownload(String name) throws IOException {
        File dir = ModulesProvider.get().getRootDir();
        // mkdirs creates the root directory if it does not exist yet, so the file can be written.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("An old book, downloaded as plain text.");
        }
        return file;
    }

    /** A book downloaded under a subscription at an earlier start; the subscription has lapsed since. */
    private static File subscriptionDownload(String name) throws IOException {
        File file = oldDownload(name);
        // HAD_SUBSCRIPTION set in user_subscription_prefs marks that a subscription was held.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_subscription_prefs", 0).edit()
                .putBoolean(SubscriptionManager.HAD_SUBSCRIPTION, true).apply();
        // Opens the subscription_download.db Realm at schema version 7 with HLRealmMigration,
        // where the app's DownloadedFile records are kept.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(7)
                .migration(new HLRealmMigration()).name("subscription_download.db").build());
        realm.beginTransaction();
        // One record with the file's absolute path is created inside the transaction and
        // committed, so the app lists it at launch.
        realm.createObject(DownloadedFile.class).setPath(file.getAbsolutePath());
        realm.commitTransaction();
        return file;
    }

    private static SubscriptionManager subscriptions() {
        return HLApplication.get().getPurchaseManager().getSubscriptionManager();
    }
}
