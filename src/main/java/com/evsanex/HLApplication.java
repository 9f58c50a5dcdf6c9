/*
 * Sets up the app when its process starts. It configures push notifications, deep-link handling,
 * the saved user, a Volley request queue with an image loader, purchases, downloads, Facebook
 * events and analytics. Last, it starts the audio player service. Other code reaches the shared
 * objects through the static get(), picasso() and getTracker(), and these return null or fail
 * until onCreate has run.
 */
package com.evsanex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.audiobook.AudioPlayerService;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.user.PurchaseManager;
import com.evsanex.user.User;
import com.evsanex.utils.CachedImageRequest;
import com.evsanex.utils.LruBitmapCache;
import com.onesignal.OneSignal;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class HLApplication extends MultiDexApplication {
	public static final String LOG_TAG = "HLApplication";

	public static final int SCHEMA_VERSION = 7;
	private static HLApplication instance;
	private Handler handler;
	private static Picasso picasso;
	private static Tracker tracker;
	private PurchaseManager purchaseManager;
	private CallbackManager callbackManager;
    private DownloadServiceHelper downloadServiceHelper;

	/**
	 * Opening a push notification reads the optional "customURL" from the payload's extra data. If
	 * the key is missing, getString throws, the trace is printed and url stays null.
	 * LibraryActivity then receives the URL or null as the "notification" extra.
	 */
	private final OneSignal.NotificationOpenedHandler notificationHandler = result -> {
		JSONObject data = result.notification.payload.additionalData;
        String url = null;
        if(data != null) {
            try {
                url = data.getString("customURL");
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
        // NEW_TASK is required because the start comes from the application context rather than an
        // Activity. REORDER_TO_FRONT brings an existing LibraryActivity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("notification", url);
        getApplicationContext().startActivity(intent);
    };

	@Override
	public void onCreate() {
		super.onCreate();

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(notificationHandler)
                .init();

        Branch.getAutoInstance(this);
		// get() returns this object only from here on. The OneSignal and Branch setup above runs
		// before it.
		instance = this;
		handler = new Handler();

		User.get().restoreFromPrefs();

		// The disk cache is five times the LruBitmapCache size, and the memory bitmap cache below
		// is twice that size.
		DiskBasedCache diskBasedCache = new DiskBasedCache(getCacheDir(), LruBitmapCache.getCacheSize(this) * 5);
		BasicNetwork network = new BasicNetwork(new HurlStack());
		RequestQueue requestQueue = new RequestQueue(diskBasedCache, network);
		// The queue is started before the image loader can send requests through it.
		requestQueue.start();
		callbackManager = CallbackManager.Factory.create();

		purchaseManager = new PurchaseManager(this);
		purchaseManager.setup();

		downloadServiceHelper = new DownloadServiceHelper(this);

		// Image requests go through CachedImageRequest and decode as RGB_565, which takes 2 bytes
		// per pixel instead of 4 for ARGB_8888. A null bitmap is reported as an error, so
		// listeners never get a null image as success.
		new ImageLoader(requestQueue, new LruBitmapCache(LruBitmapCache.getCacheSize(this) * 2)) {
			@Override
			protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, final ImageView.ScaleType scaleType, final String cacheKey) {
				return new CachedImageRequest(requestUrl,
										new Response.Listener<Bitmap>() {
											@Override
											public void onResponse(Bitmap response) {
												if (response == null) {
													onGetImageError(cacheKey, new VolleyError("Unrecognized error. Response is null"));
												} else {
                                                    onGetImageSuccess(cacheKey, response);
                                                }
											}
										}, maxWidth, maxHeight,
										scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
                                                onGetImageError(cacheKey, error);
                                            }
										});
			}
		};

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        initializeGa();

        Intent audioService = new Intent(this, AudioPlayerService.class);
        // From Android 8.0 (API 26) a service started this way must use startForegroundService,
        // and the service then has to call startForeground soon after.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(audioService);
        } else {
            startService(audioService);
        }
    }

	private void initializeGa() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // tracker is static and set only here, so getTracker() returns null before onCreate.
        tracker = analytics.newTracker(getString(R.string.tracking_id));
	}

	/**
	 * handler is created in onCreate on the main thread, so posted actions run on the UI thread.
	 */
	public void postOnUi(Runnable action) {
		handler.post(action);
	}

	/**
	 * Built lazily on first call with an OkHttp disk cache of 1024 * 1024 * 100 = 104,857,600
	 * bytes. It uses instance, so it must be called after onCreate.
	 */
	public static Picasso picasso() {
		if (picasso == null) {
			picasso = new Picasso.Builder(instance)
					.downloader(new OkHttp3Downloader(instance, 1024 * 1024 * 100))
					.build();
		}
		return picasso;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	public PurchaseManager getPurchaseManager() {
		return purchaseManager;
	}

    public DownloadServiceHelper getDownloadServiceHelper() {
        return downloadServiceHelper;
    }

	public static HLApplication get() {
		return instance;
	}
}
