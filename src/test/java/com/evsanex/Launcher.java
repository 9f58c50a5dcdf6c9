/*
 * Launches the app through `AppHost.launch`, lets it settle, then draws the window's decor view
 * into a bitmap. If a dialog is showing, its decor view is drawn centred on top. The texts of the
 * screen and of the dialog are printed, and the bitmap is written as a PNG.
 */
package com.evsanex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: the local server, then the app through its launcher intent under Robolectric;
 * it lets the app settle, writes target/screen.png and prints the texts on screen. Not one of the
 * tests (run by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch().get();
        AppHost.settle();
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is centred by shifting the canvas by half the size difference. A
            // 1080-pixel-wide screen and an 800-pixel-wide dialog give a shift of 140 pixels.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("Dialog on top:");
            printTexts(dialogView);
        }
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    private static void printTexts(View view) {
        for (String text : AppHost.texts(view)) {
            System.out.println("  " + text);
        }
    }
}
