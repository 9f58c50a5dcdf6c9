package com.evsanex;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.api.NetworkManager;
import com.evsanex.audiobook.AudioPlayerImpl;
import com.evsanex.audiobook.AudioPlayerService;
import com.evsanex.download.DownloadService;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.PrefHelper;
import io.branch.referral.network.BranchRemoteInterface;
import stubserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: the local server in stubs/ behind both APIs
 * and Branch's link service, the app's services (started and bound, one instance each), the
 * activities the app starts, and the main looper turning and its clock moving on while the app's
 * work runs on other threads.
 */
public final class AppHost {
    /** The device's id, made once as Android makes it at the first boot. */
    private static final String DEVICE_ID = Long.toHexString(new SecureRandom().nextLong());
    private static LocalServer server;
    private static long clock;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /**
     * Starts the server once per JVM, and this app instance's services, so that the app's
     * bindService calls in its onCreate reach them. Branch sends its requests to the server, and
     * the app holds the Internet permission, which Android grants at install.
     */
    static void startServer(HLApplication app) {
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        stop();
        if (server == null) {
            try {
                server = LocalServer.start("stubs/server/data", app.getString(R.string.hl_api_url), app.getString(R.string.evsanex_hash),
                        app.getString(R.string.andronum_api_url), app.getString(R.string.andronum_hash), branchUrl(app));
            } catch (Exception e) {
                if (!(e instanceof BindException || e.getCause() instanceof BindException)) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        clock = System.currentTimeMillis();
        services.clear();
        bind(app, DownloadService.class);
        bind(app, AudioPlayerService.class);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The device has no Google Play services: binding to their advertising-id service fails, so
        // the SDKs that ask for it (Facebook's) go on without it instead of waiting for ever.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Branch.getAutoInstance(app).setBranchRemoteInterface(new LocalBranch(PrefHelper.getInstance(app).getAPIBaseUrl(), branchUrl(app)));
    }

    /** Branch's link service on the local server: under the home-library API's scheme, host and port. */
    static String branchUrl(Context context) {
        return URI.create(context.getString(R.string.hl_api_url)).resolve("/branch/").toString();
    }

    /**
     * Ends the app instance as its process ends: its Picasso and its requests under way stop, so
     * that nothing of theirs reaches the next instance; its audio player, its record of the book
     * left open, and Branch's session, settings and request queue go with it.
     */
    static void stop() {
        Picasso picasso = ReflectionHelpers.getStaticField(HLApplication.class, "picasso");
        if (picasso != null) {
            picasso.shutdown();
            ReflectionHelpers.setStaticField(HLApplication.class, "picasso", null);
        }
        NetworkManager network = ReflectionHelpers.getStaticField(NetworkManager.class, "instance");
        if (network != null) {
            RequestQueue queue = ReflectionHelpers.getField(network, "requestQueue");
            queue.cancelAll(request -> true);
            queue.stop();
            ReflectionHelpers.setStaticField(NetworkManager.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(AudioPlayerImpl.class, "audioPlayer", null);
        ReflectionHelpers.setStaticField(AppRestoreManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
        ReflectionHelpers.setStaticField(PrefHelper.class, "prefHelper_", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Branch.class.getClassLoader(), "io.branch.referral.ServerRequestQueue"),
                "SharedInstance", null);
    }

    /** Sends Branch's requests to the local server: Branch's API address gives way to the server's. */
    private static final class LocalBranch extends BranchRemoteInterface {
        private final String api;
        private final String local;

        LocalBranch(String api, String local) {
            this.api = api;
            this.local = local;
        }

        @Override
        public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
            return send(url, null);
        }

        @Override
        public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
            return send(url, payload.toString());
        }

        private BranchResponse send(String url, String body) throws BranchRemoteException {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(local + url.substring(api.length())).openConnection();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                try (Scanner answer = new Scanner(status < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
                    return new BranchResponse(answer.useDelimiter("\\A").next(), status);
                }
            } catch (IOException e) {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }
        }
    }

    private static void bind(HLApplication app, Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = service(cls, new Intent(app, cls));
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls.getName(), controller);
        }
        return controller;
    }

    /** Starts the app as the launcher does: its manifest's launcher intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() {
        HLApplication app = (HLApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<T> controller = (ActivityController<T>) start(intent);
        settle();
        return controller;
    }

    /** Starts the app as a user who accepted the privacy policy at an earlier start. */
    public static <T extends Activity> ActivityController<T> launchAccepted() {
        RuntimeEnvironment.getApplication().getSharedPreferences("subs_ad_view", 0).edit()
                .putBoolean(LibraryActivity.PRIVACY_POLICY_ACCEPTED, true).apply();
        return launch();
    }

    /** Starts the activity that an intent names, as Android does for startActivity. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked for, or null. */
    public static Intent nextStartedActivity() {
        pump();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Turns the main looper, its clock and the services until the condition holds; false after 15 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep();
        }
        return false;
    }

    /** Turns the main looper, its clock and the services for a while, so that requests under way land. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep();
        }
    }

    private static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 50; i++) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                break;
            }
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls, intent).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts that a view and its shown children show, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /** The shown view with this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view as a user does: the view, or the nearest view holding it that takes the tap. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
