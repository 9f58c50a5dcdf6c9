package com.evsanex.bookview.txt;

public interface PageMode {
    int calculateMaxLineWidth(int contentWidth, int padding);
    int calculatePageLinesCount(int contentHeight, int lineHeight, int padding);
    int calculateTotalHeight(int containerHeight, int padding);
    float calculateX(int contentWidth, int padding, int margins, int defaultPadding);
    float calculateY(int currentX, int padding, int lineSpace, int defaultPadding);

    class SinglePageMode implements PageMode {
        @Override
        public int calculatePageLinesCount(int contentHeight, int lineHeight, int padding) {
            // Integer division drops a partial last line, e.g. height 1000, padding 20 and line
            // height 30 give 960 / 30 = 32 lines.
            return (contentHeight - 2 * padding) / lineHeight;
        }

        @Override
        public int calculateMaxLineWidth(int contentWidth, int padding) {
            // Padding is taken off both sides, e.g. width 1000 with padding 20 leaves 960.
            return contentWidth - 2 * padding;
        }

        @Override
        public int calculateTotalHeight(int containerHeight, int padding) {
            return containerHeight - padding * 2;
        }

        @Override
        public float calculateX(int contentWidth, int padding, int margins, int defaultPadding) {
            return defaultPadding;
        }

        @Override
        public float calculateY(int currentX, int padding, int lineSpace, int defaultPadding) {
            return defaultPadding + (currentX + 1) * lineSpace;
        }
    }

    class DoublePageMode implements PageMode {

        @Override
        public int calculateMaxLineWidth(int contentWidth, int padding) {
            // Each of the two columns gets half the width minus its own padding on both sides,
            // e.g. 1000 wide with padding 20 gives 460.
            return contentWidth / 2 - 2 * padding;
        }

        @Override
        public float calculateX(int contentWidth, int padding, int margins, int defaultPadding) {
            int do_that = calculatePage(contentWidth, padding);
            return do_that != 0 ? 3 * defaultPadding + margins : defaultPadding;
        }

        @Override
        public float calculateY(int currentX, int padding, int lineSpace, int defaultPadding) {
            int doThat = calculatePage(currentX, padding);
            if (doThat != 0)
                currentX = currentX - padding / 2;
            return defaultPadding + (currentX + 1) * lineSpace;
        }

        @Override
        public int calculatePageLinesCount(int contentHeight, int lineHeight, int padding) {
            // Two columns of lines; the division runs before doubling, so 960 / 30 * 2 = 64.
            int pageLinesCount = (contentHeight - 2 * padding) / lineHeight * 2;
            return pageLinesCount;
        }

        private int calculatePage(int currentX, int padding) {
            // Returns 0 when currentX is below half the padding and 1 otherwise; calculateY shifts
            // currentX by padding / 2 when this is 1.
            return currentX < padding / 2 ? 0 : 1;
        }

        @Override
        public int calculateTotalHeight(int containerHeight, int padding) {
            // Both columns stacked, each without its top and bottom padding, e.g. 800 with padding
            // 20 gives 1520.
            return 2 * containerHeight - 4 * padding;
        }
    }
}
