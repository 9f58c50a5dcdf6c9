package com.evsanex;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: the local server in stubs/ behind both APIs,
 * the app's services (started and bound, one instance each), the activities the app starts, and
 * the main looper turning and its clock moving on while the app's work runs on other threads.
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
     * bindService calls in its onCreate reach them.
     */
    static void startServer(HLApplication app) {
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        stop();
        if (server == null) {
            try {
                server = LocalServer.start("stubs/server/data", app.getString(R.string.hl_api_url), app.getString(R.string.evsanex_hash),
                        app.getString(R.string.andronum_api_url), app.getString(R.string.andronum_hash));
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
    }

    /**
     * Ends the app instance as its process ends: its Picasso and its requests under way stop, so
     * that nothing of theirs reaches the next instance; its audio player and its record of the book
     * left open go with it.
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
