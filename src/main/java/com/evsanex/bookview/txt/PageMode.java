/*
 * Computes page geometry for laying out text: how wide a line may be, how many lines fit on a
 * page, the total height, and where each line is drawn. SinglePageMode lays out one padded column
 * across the whole content area. DoublePageMode splits the width into a left and a right page,
 * each padded on both sides. In DoublePageMode the first half of the line indices go to the left
 * page and the rest restart at the top of the right page.
 */
package com.evsanex.bookview.txt;

public interface PageMode {
    int calculateMaxLineWidth(int contentWidth, int padding);
    int calculatePageLinesCount(int contentHeight, int lineHeight, int padding);
    int calculateTotalHeight(int containerHeight, int padding);
    float calculateX(int lineIndex, int linesCount, int maxLineWidth, int horizontalOffset);
    float calculateY(int lineIndex, int linesCount, int lineHeight, int verticalOffset);

    class SinglePageMode implements PageMode {
        @Override
        public int calculatePageLinesCount(int contentHeight, int lineHeight, int padding) {
            // Integer division drops a partial line: height 1000, padding 20 and lineHeight 48
            // give 960 / 48 = 20 lines.
            return (contentHeight - 2 * padding) / lineHeight;
        }

        @Override
        public int calculateMaxLineWidth(int contentWidth, int padding) {
            return contentWidth - 2 * padding;
        }

        @Override
        public int calculateTotalHeight(int containerHeight, int padding) {
            return containerHeight - padding * 2;
        }

        @Override
        public float calculateX(int lineIndex, int linesCount, int maxLineWidth, int horizontalOffset) {
            return horizontalOffset;
        }

        @Override
        public float calculateY(int lineIndex, int linesCount, int lineHeight, int verticalOffset) {
            return verticalOffset + (lineIndex + 1) * lineHeight;
        }
    }

    class DoublePageMode implements PageMode {

        @Override
        public int calculateMaxLineWidth(int contentWidth, int padding) {
            // Each half of the width is padded on both sides: width 1000 and padding 20 give 500 -
            // 40 = 460.
            return contentWidth / 2 - 2 * padding;
        }

        @Override
        public float calculateX(int lineIndex, int linesCount, int maxLineWidth, int horizontalOffset) {
            int page = calculatePage(lineIndex, linesCount);
            // With offset 20 and width 460, the right page starts at 60 + 460 = 520. That is the
            // left page's 20 + 460 + 20 plus the right page's own left padding of 20.
            return page != 0 ? 3 * horizontalOffset + maxLineWidth : horizontalOffset;
        }

        @Override
        public float calculateY(int lineIndex, int linesCount, int lineHeight, int verticalOffset) {
            int page = calculatePage(lineIndex, linesCount);
            if (page != 0)
                lineIndex = lineIndex - linesCount / 2;
            return verticalOffset + (lineIndex + 1) * lineHeight;
        }

        @Override
        public int calculatePageLinesCount(int contentHeight, int lineHeight, int padding) {
            // Twice the single-column count, one column per page, filled left page first.
            return (contentHeight - 2 * padding) / lineHeight * 2;
        }

        private int calculatePage(int lineIndex, int linesCount) {
            // Returns 0 for a line of the left page (the first half of linesCount) and 1 for the
            // right page; calculateY shifts lineIndex back by linesCount / 2 when this is 1.
            return lineIndex < linesCount / 2 ? 0 : 1;
        }

        @Override
        public int calculateTotalHeight(int containerHeight, int padding) {
            // Two padded page heights: 2 * (containerHeight - 2 * padding).
            return 2 * containerHeight - 4 * padding;
        }
    }
}
