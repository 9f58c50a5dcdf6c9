/*
 * Static helpers for device, locale, network and text facts. changeConfiguration keeps the static
 * originalDensity across calls: the first high-resolution request on a listed device records the
 * real density before overriding it, and a later normal request restores the saved value.
 * createLinkefiedString builds a bullet-separated row of clickable names and hands each click back
 * through TextViewLinkProcessor with that name's LinkInfo.
 */
package com.evsanex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AndroidUtils {
	private static final String SONY_XPERIA = "Sony D2502";
	private static final int densityHack = DisplayMetrics.DENSITY_XHIGH;
	/**
	 * Matched against getDeviceType, so each entry must be the exact "manufacturer model" string.
	 */
	private static final List<String> HACK_DEVICES = Arrays.asList(SONY_XPERIA);

	/**
	 * Holds -1 until the first density override saves the screen's real density.
	 */
	private static int originalDensity = -1;

	public static String getAndroidDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPackageVersion(Context context) {
		// Stays empty if the package lookup fails, so callers get "" instead of null.
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns the language as a two-letter ISO 639 code for the default locale of this instance of the Java Virtual Machine.
	 * 
	 * @return The current language of the default locale.
	 */
	public static String getCurrentLanguageId() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns the country code as a two-letter ISO 3166 code for the default locale of this instance of the Java Virtual Machine.
	 * 
	 * @return The current country code of the default locale.
	 */
	public static String getCurrentCountry() {
		return Locale.getDefault().getCountry();
	}

	// For screen
	public static void changeConfiguration(final String languageId, boolean isHighResolution) {
		// A null language id leaves the configuration untouched.
		if(languageId == null) {
			return;
		}

		Resources mResources = HLApplication.get().getResources();

		DisplayMetrics displayMetrics = mResources.getDisplayMetrics();
		Configuration configuration = mResources.getConfiguration();

		// On a listed device, a high-resolution request forces both the metrics and the
		// configuration to DENSITY_XHIGH; on any other device neither branch runs and the current
		// configuration is re-applied unchanged.
		if (AndroidUtils.needDensityHack() && isHighResolution) {
			if (originalDensity == -1) {
				originalDensity = displayMetrics.densityDpi;
			}

			displayMetrics.densityDpi = densityHack;
			configuration.densityDpi = densityHack;
		} else if (AndroidUtils.needDensityHack() && !isHighResolution) {
			// A restore happens only after an override has saved a density; before that the
			// current density is kept.
			if (originalDensity != -1) {
				displayMetrics.densityDpi = originalDensity;
				configuration.densityDpi = originalDensity;
			}
		}

		// Applied to the application-level Resources, so later reads of its metrics and
		// configuration see the new density.
		mResources.updateConfiguration(configuration, displayMetrics);
	}

	private static boolean needDensityHack() {
		final String deviceType = getDeviceType();
		return HACK_DEVICES.contains(deviceType);
	}

	/**
	 * Verifies an active Internet connection. Only connection via WLAN or via GPRS is currently supported.
	 * 
	 * @param context
	 *            Base application class is a subclass where the method can be invoked.
	 * @return Internet availability. True - Internet connection available, False - otherwise.
	 */
	public static boolean hasConnection(Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiNI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobileNI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi is checked first; a network type the device lacks gives null from getNetworkInfo
		// and is skipped.
		if ((wifiNI != null) && wifiNI.isAvailable() && wifiNI.isConnected()) {
			return true;
		} else if ((mobileNI != null) && mobileNI.isAvailable() && mobileNI.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean activityForIntentExist(final Intent intent) {
		// True when at least one activity matches the intent under the default-category rule.
		return HLApplication.get().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Example: manufacturer "Acme" and model "X1" give "Acme X1".
	 */
	public static String getDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static Spannable createLinkefiedString(final Context context, List<LinkInfo> links, final TextViewLinkProcessor linkProcessor) {
		SpannableStringBuilder resultString = new SpannableStringBuilder();
		for (int i = 0; i < links.size(); ++i) {
			final LinkInfo linkInfo = links.get(i);
			if (i != 0) {
				// The separator precedes every name except the first, so n names get n-1 bullets.
				resultString.append("  \u2022  "); 
			}
			int spanStart = resultString.length();
			resultString.append(linkInfo.name);
			int spanEnd = resultString.length();
			// The span carries an empty URL and overrides onClick, so a tap calls linkProcessor
			// with this entry's LinkInfo and opens no link.
			URLSpan clickableSpan = new URLSpan("") {
				@Override
				public void onClick(View widget) {
					linkProcessor.onClick(linkInfo);
				}
			};
			// Both spans cover only the name, so the separators stay plain and do not respond to
			// taps.
			resultString.setSpan(clickableSpan, spanStart, spanEnd, 0);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.book_screen_genres_values_text_color));
			resultString.setSpan(colorSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A trailing space follows the last name when there is at least one; an empty list gives
		// an empty string.
		if (links.size() > 0) {
			resultString.append(" ");
		}
		return resultString;
	}

	public static interface TextViewLinkProcessor {
		void onClick(LinkInfo linkInfo);
	}

	/**
	 * createLinkefiedString displays only name; value reaches the caller through the LinkInfo
	 * passed to the click callback.
	 */
	public static class LinkInfo {
		public final String name;
		public final String value;

		public LinkInfo(final String name, final String value) {
			this.name = name;
			this.value = value;
		}
	}

}
