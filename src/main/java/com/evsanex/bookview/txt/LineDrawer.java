/*
 * Draws one laid-out text line at a given baseline position. JustifyLineDrawer stretches long
 * lines to the full width by spreading words evenly, and keeps a leading space as an indent.
 * LeftAlignLineDrawer draws the text as it is.
 */
package com.evsanex.bookview.txt;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface LineDrawer {

    void drawLine(Canvas c, Paint paint, String string, float leftPadding, float topPadding, int maxLineWidth);


    class JustifyLineDrawer implements LineDrawer {

        private static final float MAX_LINE_WIDTH_BEFORE_JUSTIFY = 0.85f;
        /**
         * Recomputed on every call from the width passed in, so no value carries over between
         * lines.
         */
        private float maxLineWidthBeforeJustify;

        @Override
        public void drawLine(Canvas c, Paint paint, String string, float leftPadding, float topPadding, int maxLineWidth) {
            // Lines up to 85% of the width are drawn unstretched. With maxLineWidth 1000, a line
            // measuring 850 or less is drawn as is.
            maxLineWidthBeforeJustify = MAX_LINE_WIDTH_BEFORE_JUSTIFY * maxLineWidth;
            if (paint.measureText(string) <= maxLineWidthBeforeJustify) {
                c.drawText(string, leftPadding, topPadding, paint);
                return;
            }
            boolean startsWithWhiteSpace = false;
            if (string.startsWith(" ")) {
                startsWithWhiteSpace = true;
            }
            // A leading space makes the first element empty, and a line made only of whitespace
            // yields no elements.
            final String[] words = string.split("\\s");
            int wordsCount = words.length;
            if (wordsCount == 0) {
                return;
            }

            // One gap fewer than words. The empty first element from a leading space is not a
            // word, so it removes one more gap.
            int wordsWithoutSpaces = wordsCount - 1;
            if (startsWithWhiteSpace) {
                --wordsWithoutSpaces;
            }

            final float[] wordsWidths = new float[words.length];
            float wordsSumWidth = 0;
            for (int index = 0; index < wordsCount; ++index) {
                wordsWidths[index] = paint.measureText(words[index]);
                wordsSumWidth += wordsWidths[index];
            }
            final float whiteSpaceWidth;
            if (startsWithWhiteSpace) {
                whiteSpaceWidth = paint.measureText(" ");
            } else {
                whiteSpaceWidth = 0f;
            }

            float intervalSpaceWidth = 0;
            if (wordsWithoutSpaces > 0) {
                // Spreads the leftover width over the gaps. With width 1000, words of 200, 300 and
                // 300 and no indent, each of the 2 gaps is (1000 - 800) / 2 = 100. A single word
                // gets no gap and stays left.
                intervalSpaceWidth = (maxLineWidth - wordsSumWidth - whiteSpaceWidth) / wordsWithoutSpaces;
            }

            // The indent keeps the width of one space. Drawing starts after the empty first
            // element when there is one.
            float leftOffset = leftPadding + whiteSpaceWidth;
            for (int index = startsWithWhiteSpace ? 1 : 0; index < wordsCount; ++index) {
                c.drawText(words[index], leftOffset, topPadding, paint);
                leftOffset += wordsWidths[index];
                leftOffset += intervalSpaceWidth;
            }
        }
    }

    class LeftAlignLineDrawer  implements LineDrawer {

        @Override
        public void drawLine(Canvas canvas, Paint paint, String string, float leftPadding, float topPadding, int maxLineWidth) {
            canvas.drawText(string, leftPadding, topPadding, paint);
        }
    }
}
