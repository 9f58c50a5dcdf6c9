/*
 * Persists one reading location per book file in the "textPrefs" SharedPreferences, keyed by
 * "textPosition " plus the path. onCreate loads it, defaulting to 0; onTextPositionChange caches
 * the value and writes it asynchronously with apply.
 */
package com.evsanex.hlscreens.reading;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TextPositionManager {

  private static final String TEXT_POSITION = "textPosition";
  private int textPosition;

  public void onCreate(Context context, String filePath) {
    // Stripping ".zip" lets a zipped file and its unzipped path share one key, e.g. "/b/x.txt.zip"
    // becomes "/b/x.txt".
    if (filePath.endsWith(".zip")) {
      filePath = filePath.substring(0, filePath.length() - ".zip".length());
    }
    SharedPreferences prefs = context.getSharedPreferences("textPrefs", Context.MODE_PRIVATE);
    textPosition = prefs.getInt(TEXT_POSITION + " " + filePath, 0);
    Log.d("TextPositionManager", "restored text position: " + textPosition);
  }

  public int getTextPosition() {
    return textPosition;
  }

  public void onTextPositionChange(Context context, String filePath, int textPosition) {
    if (filePath.endsWith(".zip")) {
      filePath = filePath.substring(0, filePath.length() - ".zip".length());
    }
    this.textPosition = textPosition;
    Log.d("TextPositionManager", "on text position changed: " + textPosition);
    SharedPreferences.Editor editor =
        context.getSharedPreferences("textPrefs", Context.MODE_PRIVATE).edit();
    editor.putInt(TEXT_POSITION + " " + filePath, textPosition).apply();
  }

}
