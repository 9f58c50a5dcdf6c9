/*
 * Holds the reader's display settings and keeps each one in SharedPreferences. The constructor
 * picks a preferences file from the book path and loads every value with its default. Each setter
 * updates its field and writes it back with apply(), so reads come from memory. The class also
 * turns stored indexes into colors and background drawables, and caches Typeface objects loaded
 * from the app's assets by file name. A single registered listener hears about night-mode changes.
 */
package com.evsanex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.evsanex.HLApplication;
import com.evsanex.R;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager {

    private static final String REQUESTED_ORIENTATION = "requestedOrientation";
    private static final String TEXT_ALIGN = "textAlign";

    /**
     * Called by setNightMode after the new value is stored, even when the value did not change.
     */
    public static interface OnNightModeChangeListener {
        void onNightModeChange();
    }

    private static final String FONT_NAME = "fontName";
    private static final String TEXT_COLOR_INDEX = "textColorIndex";
    private static final String BACKGROUND_COLOR_INDEX = "backgroundColorIndex";
    private static final String NIGHT_MODE = "nightMode";
    private static final String AUTO_ROTATE = "autoRotate";
    private static final String TEXT_SIZE = "textSize";
    private static final String BRIGHTNESS = "brightness";

    /**
     * setTextSize stores any value as given; these bounds are not applied in this class.
     */
    public static final int MIN_FONT_SIZE = 8;
    public static final int MAX_FONT_SIZE = 30;
    public static final int DEFAULT_FONT_SIZE = 20;
    /**
     * Font file names, resolved under "fonts/" in the assets by loadFont.
     */
    public static final String PF_DIN = "PFDinTextPro-Regular.ttf";
    public static final String TIMES = "times.ttf";
    public static final String SEGOEUI = "segoeui.ttf";
    public static final String GEORGIA = "Georgia.ttf";
    public static final String ARIAL = "arial.ttf";
    public static final String MYRIAD = "myriad.otf";
    public static final String DEJAVU = "DejaVuSerif.ttf";
    public static final String PT_SERIF = "PTF55F.ttf";

    private final Context context;
    private final SharedPreferences preferences;
    private OnNightModeChangeListener onNightModeChangeListener;

    private int textSize;
    private String fontName;
    private boolean nightMode;
    private boolean autoRotate;
    private float brightness;
    private int textColorIndex;
    private int backgroundIndex;
    private int requestedOrientation;

    private TextAlign textAlign;
    private boolean textAlignSupported;

    private int[] backgroundIds;
    /**
     * Fixed at 2; no setter changes it and it is never stored.
     */
    private float lineSpacingCoefficient = 2;
    /**
     * Keyed by font file name, so each Typeface is loaded from the assets at most once per
     * manager.
     */
    private final Map<String, Typeface> fonts = new HashMap<>();

    public SettingsManager(Context context, String bookPath) {
        // For example, a path of "a" has hash code 97 and uses the file "settings97"; a null or
        // empty path uses "settings".
        this.context = context;
        // A non-empty path gets its own preferences file, named after the path's hash
        this.preferences = context.getSharedPreferences("settings"
                + (TextUtils.isEmpty(bookPath) ? "" : String.valueOf(bookPath.hashCode())), Context.MODE_PRIVATE);

        // Alignment is offered only for the general settings file, not for per-book files.
        textAlignSupported = TextUtils.isEmpty(bookPath);

        textSize = preferences.getInt(TEXT_SIZE, DEFAULT_FONT_SIZE);

        fontName = preferences.getString(FONT_NAME, GEORGIA);
        // Fonts that are no longer offered fall back to Georgia
        if (TIMES.equalsIgnoreCase(fontName) || ARIAL.equalsIgnoreCase(fontName) || MYRIAD.equalsIgnoreCase(fontName)) {
            // Going through the setter writes the fallback back, so the replaced name is not read
            // again next time.
            setFontName(GEORGIA);
        }

        textColorIndex = preferences.getInt(TEXT_COLOR_INDEX, 0);
        backgroundIndex = preferences.getInt(BACKGROUND_COLOR_INDEX, 0);
        nightMode = preferences.getBoolean(NIGHT_MODE, false);
        autoRotate = preferences.getBoolean(AUTO_ROTATE, true);
        brightness = preferences.getFloat(BRIGHTNESS, 0.5f);
        requestedOrientation = preferences.getInt(REQUESTED_ORIENTATION, 0);

        // Throws IllegalArgumentException if the stored text matches no constant. setTextAlign
        // stores name(), so values it wrote always read back.
        textAlign = TextAlign.valueOf(preferences.getString(TEXT_ALIGN, TextAlign.Justify.name()));

        // Four backgrounds, so getBackgroundResource accepts indexes 0 to 3 only.
        backgroundIds = new int[]{R.drawable.background_resource_0, R.drawable.background_resource_1,
                R.drawable.background_resource_2, R.drawable.background_resource_3};
    }

    public int getVerticalPageMargin() {
        return context.getResources().getDimensionPixelOffset(R.dimen.hl_reading_vertical_page_margins);
    }

    public int getHorizontalPageMargin() {
        return context.getResources().getDimensionPixelOffset(R.dimen.hl_reading_horizontal_page_margins);
    }

    public Typeface getFont() {
        return getFont(fontName);
    }

    public Typeface getFont(String fontName) {
        // Loads lazily on first request. If the asset is missing, Typeface.createFromAsset throws,
        // so nothing gets cached for that name.
        Typeface typeface = fonts.get(fontName);
        if (typeface == null) {
            typeface = loadFont(fontName);
            fonts.put(fontName, typeface);
        }
        return typeface;
    }

    public int getTextSize() {
        return textSize;
    }

    public float getSPTextSize() {
        // Converts sp to pixels: 20 sp at a scaledDensity of 2.0 gives 40.0.
        return textSize * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public float getLineSpacingCoefficient() {
        return lineSpacingCoefficient;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        preferences.edit().putString(FONT_NAME, fontName).apply();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        preferences.edit().putInt(TEXT_SIZE, textSize).apply();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        preferences.edit().putFloat(BRIGHTNESS, brightness).apply();
    }

    public int getTextColorIndex() {
        return textColorIndex;
    }

    public void setTextColorIndex(int textIndex) {
        this.textColorIndex = textIndex;
        preferences.edit().putInt(TEXT_COLOR_INDEX, textIndex).apply();
    }

    public int getBackgroundResourceIndex() {
        return backgroundIndex;
    }

    public void setBackgroundResourceIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
        preferences.edit().putInt(BACKGROUND_COLOR_INDEX, backgroundIndex).apply();
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        preferences.edit().putBoolean(NIGHT_MODE, nightMode).apply();

        // Night mode is stored before the listener runs, so isNightMode() already returns the new
        // value inside the callback.
        if (onNightModeChangeListener != null) {
            onNightModeChangeListener.onNightModeChange();
        }
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
        preferences.edit().putBoolean(AUTO_ROTATE, autoRotate).apply();
    }

    public int getRequestedOrientation() {
        return requestedOrientation;
    }

    public void setRequestedOrientation(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
        preferences.edit().putInt(REQUESTED_ORIENTATION, requestedOrientation).apply();
    }

    public TextAlign getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(TextAlign textAlign) {
        this.textAlign = textAlign;
        preferences.edit().putString(TEXT_ALIGN, textAlign.name()).apply();
    }

    public void setOnNightModeChangeListener(OnNightModeChangeListener onNightModeChangeListener) {
        this.onNightModeChangeListener = onNightModeChangeListener;
    }

    private Typeface loadFont(String fontFileName) {
        // For example, GEORGIA loads "fonts/Georgia.ttf".
        return Typeface.createFromAsset(HLApplication.get().getAssets(), "fonts/" + fontFileName);
    }

    public int getTextColor() {
        // The stored index must be inside the text_colors_array resource, or the array lookup
        // throws.
        return getArrayItem(R.array.text_colors_array, getTextColorIndex());
    }

    public int getBackgroundResource() {
        return backgroundIds[backgroundIndex];
    }

    public boolean isTextAlignSupported() {
        return textAlignSupported;
    }

    private int getArrayItem(int arrayId, int index) {
        // Reads the array from resources on every call; nothing is cached.
        return context.getResources().getIntArray(arrayId)[index];
    }

    public int getNightModeBackgroundResource() {
        // The night-mode values are fixed and ignore the stored color and background indexes.
        return R.drawable.win_groundcolor_n;
    }

    public int getNightModeTextColor() {
        return Color.WHITE;
    }
}
