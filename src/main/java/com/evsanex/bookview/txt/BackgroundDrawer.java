/*
 * Paints page backgrounds onto a canvas, chosen by subclass. A solid fill, a repeated texture
 * tile, or that tile with a vertical strip repeated down the middle. Settings are read at draw
 * time, so switching night mode or background changes the next page painted. Decoded tiles are
 * kept in static fields, shared by every instance for the life of the process.
 */
package com.evsanex.bookview.txt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.settings.SettingsManager;

import java.util.HashMap;
import java.util.Map;

public abstract class BackgroundDrawer {

    /**
     * Queried on each draw rather than copied, so the latest night mode and background choice
     * apply.
     */
    protected final SettingsManager settingsManager;

    public BackgroundDrawer(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public abstract void drawBackground(Canvas canvas);

    public static class SolidColorBackgroundDrawer extends BackgroundDrawer {

        private final Paint paint = new Paint();

        public SolidColorBackgroundDrawer(SettingsManager settingsManager) {
            super(settingsManager);
        }

        @Override
        public void drawBackground(Canvas canvas) {
            // Fills the whole canvas using the paint's current colour, which this class never
            // sets.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        }
    }

    public static class TileBackgroundDrawer extends BackgroundDrawer {

        /**
         * Decoded once and reused by every instance. The night tile is cached without a key, while
         * day backgrounds are cached per background index.
         */
        private static Bitmap nightTile;
        private static final Map<Integer, Bitmap> backgrounds = new HashMap<>();

        public TileBackgroundDrawer(SettingsManager settingsManager) {
            super(settingsManager);
        }

        @Override
        public void drawBackground(Canvas canvas) {
            Bitmap bitmap = getBitmap();

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // One extra tile per axis covers the remainder. A 1080 px wide canvas with a 256 px
            // tile needs 1080 / 256 + 1 = 5 columns, and the last one is clipped.
            final int horizontalTilesCount = canvas.getWidth() / width + 1;
            final int verticalTileCount = canvas.getHeight() / height + 1;

            for (int xOffset = 0; xOffset < horizontalTilesCount; ++xOffset) {
                for (int yOffset = 0; yOffset < verticalTileCount; ++yOffset) {
                    canvas.drawBitmap(bitmap, xOffset * width, yOffset * height, null);
                }
            }
        }

        /**
         * Night mode always uses the single cached night tile. In day mode the tile is decoded the
         * first time a background index is seen and then served from the map.
         */
        public Bitmap getBitmap() {
            Bitmap bitmap;
            if (settingsManager.isNightMode()) {
                if (nightTile == null) {
                    nightTile = BitmapFactory.decodeResource(HLApplication.get().getResources(), settingsManager.getNightModeBackgroundResource());
                }
                bitmap = nightTile;
            } else {
                final int backgroundResIndex = settingsManager.getBackgroundResourceIndex();
                bitmap = backgrounds.get(backgroundResIndex);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(HLApplication.get().getResources(), settingsManager.getBackgroundResource());
                    backgrounds.put(backgroundResIndex, bitmap);
                }
            }
            return bitmap;
        }
    }

    /**
     * Paints the tiled background, then a strip image repeated down the horizontal centre of the
     * canvas.
     */
    public static class TwoPaneBackgroundDrawer extends BackgroundDrawer {

        /**
         * Day and night strips, each decoded on first use and shared by all instances.
         */
        private static Bitmap tile;
        private static Bitmap nightTile;

        private final TileBackgroundDrawer tileBackgroundDrawer;

        public TwoPaneBackgroundDrawer(SettingsManager settingsManager) {
            super(settingsManager);
            this.tileBackgroundDrawer = new TileBackgroundDrawer(settingsManager);
        }

        @Override
        public void drawBackground(Canvas canvas) {
            // Tiles go first so the strip is drawn over them.
            tileBackgroundDrawer.drawBackground(canvas);
            Bitmap bitmap = getBitmap();
            final int height = bitmap.getHeight();
            final int width = bitmap.getWidth();
            // Centres the strip. A 2000 px canvas and a 40 px strip give x = 1000 - 20 = 980.
            final int x = canvas.getWidth() / 2 - width / 2;
            final int numOfTiles = canvas.getHeight() / height + 1;

            for (int j = 0; j < numOfTiles; j++) {
                canvas.drawBitmap(bitmap, x, j * height, null);
            }
        }

        public Bitmap getBitmap() {
            Bitmap bitmap;
            if(settingsManager.isNightMode()){
                if(nightTile == null){
                    nightTile = BitmapFactory.decodeResource(HLApplication.get().getResources(), R.drawable.win_pagedark_n);
                }
                bitmap = nightTile;
            }
            else{
                if(tile == null){
                    tile = BitmapFactory.decodeResource(HLApplication.get().getResources(), R.drawable.win_pagedark);
                }
                bitmap = tile;
            }
            return bitmap;
        }
    }
}
