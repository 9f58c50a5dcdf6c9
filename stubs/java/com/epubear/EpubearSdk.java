/*
 * Stand-in for the Epubear EPUB SDK (not served by any registry; the SDK renders EPUB pages
 * natively): reads the EPUB file (a zip) for its spine, its table of contents (nav document or NCX)
 * and the plain text of each chapter, lays the text out in lines over pages of the bitmap size, and
 * draws pages as plain text into the registered bitmaps (left: previous page, centre: current,
 * right: next). Pages are numbered from 1. Events reach the listener on the main thread, after the
 * call that caused them has returned.
 */
package com.epubear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubearSdk {

    public enum EPUBBitmapPosition {EPUBBitmapPositionLeft, EPUBBitmapPositionCenter, EPUBBitmapPositionRight}

    public interface EventListener {
        /** Asks for the three bitmaps to be registered, once the bitmap size is known. */
        void doInitDisplay();

        /** The registered bitmaps hold the pages around the current one. */
        void onInvalidate();

        void onPageCountReady(int pageCount);

        /** A chapter was opened with openChapter. */
        void onChapterReady(int chapter);

        void onLinkClick(String link);

        /** Hit rectangles (bitmap coordinates) by page number, for the whole book. */
        void onSearchEnded(String text, Map<Integer, RectF[]> pageToRectMap, boolean forward);
    }

    private static final float LINE_SPACING = 1.4f;
    private static final Pattern HIDDEN = Pattern.compile("(?is)<(head|script|style)\\b.*?</\\1\\s*>");
    private static final Pattern BREAK = Pattern.compile("(?i)<(br|/?(p|div|h[1-6]|li|tr|blockquote|section|pre))\\b[^>]*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]{1,5}|#[0-9]{1,6}|[a-zA-Z]+);");
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        String[] entities = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ",
                "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "laquo", "\u00ab", "raquo", "\u00bb",
                "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d", "shy", ""};
        for (int i = 0; i < entities.length; i += 2) {
            ENTITIES.put(entities[i], entities[i + 1]);
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> chapterPaths = new ArrayList<>();
    private final List<String> chapterTexts = new ArrayList<>();
    private final ContentsList<String, String> contents = new ContentsList<>();
    private final Map<EPUBBitmapPosition, Bitmap> bitmaps = new EnumMap<>(EPUBBitmapPosition.class);
    private final Map<EPUBBitmapPosition, Bitmap> backgrounds = new EnumMap<>(EPUBBitmapPosition.class);

    private EventListener listener;
    private boolean customFonts;
    private FontConfig fontConfig;
    private int fontColor = Color.BLACK;
    private int fontSize = 16;
    private int width;
    private int height;

    private Paint paint;
    private int margin;
    private int lineHeight;
    // Laid out lines as {chapter, start, end} offsets into the chapter text, and the index of each
    // page's first line; null until laid out for the current size and font.
    private List<int[]> lines;
    private List<Integer> pageStarts;
    private int[] chapterFirstPage;
    private int currentPage = 1;
    // Where the current page began before the layout was dropped, to find it again afterwards.
    private int anchorChapter = -1;
    private int anchorOffset;

    private boolean initDisplay;
    private int readyChapter = -1;
    private boolean updatePosted;

    /**
     * @throws IOException when the file is not a readable EPUB
     */
    public EpubearSdk(Context context, String path) throws IOException {
        this.context = context;
        try (ZipFile zip = new ZipFile(path)) {
            String packagePath = null;
            XmlPullParser parser = parser(zip, "META-INF/container.xml");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && packagePath == null; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("rootfile")) {
                    packagePath = attribute(parser, "full-path");
                }
            }
            if (packagePath == null) {
                throw new IOException("No package document in " + path);
            }
            readPackage(zip, packagePath);
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot read " + path, e);
        }
    }

    private void readPackage(ZipFile zip, String packagePath) throws IOException, XmlPullParserException {
        Map<String, String> hrefs = new HashMap<>();
        List<String> spine = new ArrayList<>();
        String navPath = null;
        String tocId = null;
        XmlPullParser parser = parser(zip, packagePath);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "item":
                    String href = resolve(packagePath, attribute(parser, "href"));
                    hrefs.put(attribute(parser, "id"), href);
                    String properties = attribute(parser, "properties");
                    if (properties != null && Arrays.asList(properties.split("\\s+")).contains("nav")) {
                        navPath = href;
                    }
                    break;
                case "spine":
                    tocId = attribute(parser, "toc");
                    break;
                case "itemref":
                    spine.add(attribute(parser, "idref"));
                    break;
            }
        }
        for (String id : spine) {
            String href = hrefs.get(id);
            if (href != null) {
                chapterPaths.add(href);
                chapterTexts.add(plainText(read(zip, href)));
            }
        }
        if (chapterPaths.isEmpty()) {
            throw new IOException("No chapters in " + packagePath);
        }
        if (navPath != null) {
            readNav(zip, navPath);
        } else if (tocId != null && hrefs.containsKey(tocId)) {
            readNcx(zip, hrefs.get(tocId));
        }
    }

    /**
     * EPUB 3 table of contents: the links of the nav element of type "toc".
     */
    private void readNav(ZipFile zip, String navPath) throws IOException, XmlPullParserException {
        XmlPullParser parser = parser(zip, navPath);
        int navDepth = -1;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("nav") && navDepth < 0) {
                String type = attribute(parser, "type");
                if (type != null && type.contains("toc")) {
                    navDepth = parser.getDepth();
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == navDepth) {
                return;
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("a") && navDepth >= 0) {
                String href = attribute(parser, "href");
                int depth = parser.getDepth();
                StringBuilder title = new StringBuilder();
                while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                    if (event == XmlPullParser.TEXT) {
                        title.append(parser.getText());
                    }
                }
                if (href != null) {
                    contents.add(resolve(navPath, href), title.toString().replaceAll("\\s+", " ").trim());
                }
            }
        }
    }

    /**
     * EPUB 2 table of contents: the navPoints of the NCX navMap, in document order.
     */
    private void readNcx(ZipFile zip, String ncxPath) throws IOException, XmlPullParserException {
        XmlPullParser parser = parser(zip, ncxPath);
        boolean inNavMap = false;
        String label = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("navMap")) {
                inNavMap = true;
            } else if (inNavMap && parser.getName().equals("text")) {
                label = parser.nextText().trim();
            } else if (inNavMap && parser.getName().equals("content") && attribute(parser, "src") != null) {
                contents.add(resolve(ncxPath, attribute(parser, "src")), label);
            }
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void enableCustomFonts(boolean enable) {
        customFonts = enable;
        relayout();
    }

    public void setFontConfig(FontConfig fontConfig) {
        this.fontConfig = fontConfig;
        relayout();
    }

    public void setFontColor(int color) {
        fontColor = color;
        if (paint != null) {
            paint.setColor(color);
        }
        scheduleUpdate();
    }

    /**
     * @param size   text size in pixels
     * @param reflow lay the book out again now; otherwise the size applies at the next layout
     */
    public void setFontSize(int size, boolean reflow) {
        fontSize = size;
        if (reflow) {
            relayout();
        }
    }

    /**
     * A new size asks the listener for new bitmaps (doInitDisplay) and lays the book out again.
     */
    public void updateBitmapSize(int width, int height) {
        if (width > 0 && height > 0 && (width != this.width || height != this.height)) {
            this.width = width;
            this.height = height;
            initDisplay = true;
            relayout();
        }
    }

    public void registerBitmap(EPUBBitmapPosition position, Bitmap bitmap) {
        replaceBitmap(position, bitmap);
    }

    /**
     * The bitmap's content at this point is kept as the page background.
     */
    public void replaceBitmap(EPUBBitmapPosition position, Bitmap bitmap) {
        bitmaps.put(position, bitmap);
        backgrounds.put(position, bitmap.copy(bitmap.getConfig(), false));
        scheduleUpdate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int totalPagesCount() {
        return pageStarts == null ? 0 : pageStarts.size();
    }

    /**
     * Before the first layout the page is kept as asked; after it, it is kept within the book.
     */
    public void openPage(int page) {
        currentPage = pageStarts == null ? Math.max(1, page) : Math.max(1, Math.min(page, totalPagesCount()));
        anchorChapter = -1;
        scheduleUpdate();
    }

    public void openNextPage() {
        openPage(currentPage + 1);
    }

    public void openPreviousPage() {
        openPage(currentPage - 1);
    }

    /**
     * Opens the first page of the chapter the table-of-contents key points to.
     */
    public void openChapter(String key) {
        int hash = key.indexOf('#');
        int chapter = chapterPaths.indexOf(hash < 0 ? key : key.substring(0, hash));
        if (chapter < 0) {
            return;
        }
        if (pageStarts != null) {
            currentPage = chapterFirstPage[chapter];
        } else {
            anchorChapter = chapter;
            anchorOffset = 0;
        }
        readyChapter = chapter;
        scheduleUpdate();
    }

    public ContentsList<String, String> treeOfContents() {
        return contents;
    }

    /**
     * Finds the text in the laid out book, ignoring case; the hits go to onSearchEnded.
     */
    public void searchText(final String text) {
        handler.post(() -> {
            Map<Integer, RectF[]> result = new TreeMap<>();
            String query = text.toLowerCase();
            if (pageStarts != null && !query.isEmpty()) {
                int chapter = -1;
                int hit = -1;
                String lower = null;
                for (int page = 1; page <= pageStarts.size(); page++) {
                    List<RectF> rects = new ArrayList<>();
                    for (int i = pageStarts.get(page - 1); i < pageEnd(page); i++) {
                        int[] line = lines.get(i);
                        String chapterText = chapterTexts.get(line[0]);
                        if (line[0] != chapter) {
                            chapter = line[0];
                            lower = chapterText.toLowerCase();
                            hit = lower.indexOf(query);
                        }
                        while (hit >= 0 && hit < line[2]) {
                            int from = Math.max(hit, line[1]);
                            float left = margin + paint.measureText(chapterText, line[1], from);
                            float right = left + paint.measureText(chapterText, from, Math.min(hit + query.length(), line[2]));
                            float top = margin + (i - pageStarts.get(page - 1)) * lineHeight;
                            rects.add(new RectF(left, top, right, top + lineHeight));
                            hit = lower.indexOf(query, hit + query.length());
                        }
                    }
                    if (!rects.isEmpty()) {
                        result.put(page, rects.toArray(new RectF[0]));
                    }
                }
            }
            if (listener != null) {
                listener.onSearchEnded(text, result, true);
            }
        });
    }

    /**
     * Drops the layout, keeping the place of the current page, and lays out again.
     */
    private void relayout() {
        if (pageStarts != null) {
            int[] line = lines.get(pageStarts.get(currentPage - 1));
            anchorChapter = line[0];
            anchorOffset = line[1];
            pageStarts = null;
        }
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        if (!updatePosted) {
            updatePosted = true;
            handler.post(this::update);
        }
    }

    private void update() {
        updatePosted = false;
        if (width == 0 || listener == null) {
            return;
        }
        if (initDisplay) {
            initDisplay = false;
            listener.doInitDisplay();
        }
        if (bitmaps.isEmpty()) {
            return;
        }
        if (pageStarts == null) {
            layout();
            listener.onPageCountReady(totalPagesCount());
        }
        if (readyChapter >= 0) {
            int chapter = readyChapter;
            readyChapter = -1;
            listener.onChapterReady(chapter);
        }
        for (Map.Entry<EPUBBitmapPosition, Bitmap> entry : bitmaps.entrySet()) {
            int page = currentPage + entry.getKey().ordinal() - 1;
            Canvas canvas = new Canvas(entry.getValue());
            canvas.drawBitmap(backgrounds.get(entry.getKey()), 0, 0, null);
            if (page >= 1 && page <= totalPagesCount()) {
                for (int i = pageStarts.get(page - 1); i < pageEnd(page); i++) {
                    int[] line = lines.get(i);
                    float baseline = margin + (i - pageStarts.get(page - 1)) * lineHeight + fontSize;
                    canvas.drawText(chapterTexts.get(line[0]), line[1], line[2], margin, baseline, paint);
                }
            }
        }
        listener.onInvalidate();
    }

    /**
     * Wraps each paragraph at spaces to the page width; every chapter starts a page and has at least
     * one.
     */
    private void layout() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setColor(fontColor);
        paint.setTypeface(typeface());
        margin = width / 20;
        lineHeight = Math.max(1, Math.round(fontSize * LINE_SPACING));
        int lineWidth = width - 2 * margin;
        int linesPerPage = Math.max(1, (height - 2 * margin) / lineHeight);
        lines = new ArrayList<>();
        pageStarts = new ArrayList<>();
        chapterFirstPage = new int[chapterTexts.size()];
        for (int chapter = 0; chapter < chapterTexts.size(); chapter++) {
            String text = chapterTexts.get(chapter);
            int firstLine = lines.size();
            int paragraph = 0;
            while (paragraph < text.length()) {
                int paragraphEnd = text.indexOf('\n', paragraph);
                if (paragraphEnd < 0) {
                    paragraphEnd = text.length();
                }
                int start = paragraph;
                while (start < paragraphEnd) {
                    int end = start;
                    while (end < paragraphEnd) {
                        int next = text.indexOf(' ', end + 1);
                        if (next < 0 || next > paragraphEnd) {
                            next = paragraphEnd;
                        }
                        if (end > start && paint.measureText(text, start, next) > lineWidth) {
                            break;
                        }
                        end = next;
                    }
                    // A word wider than the line is cut where it overflows.
                    while (end - start > 1 && paint.measureText(text, start, end) > lineWidth) {
                        end--;
                    }
                    lines.add(new int[]{chapter, start, end});
                    start = end;
                    while (start < paragraphEnd && text.charAt(start) == ' ') {
                        start++;
                    }
                }
                paragraph = paragraphEnd + 1;
            }
            if (lines.size() == firstLine) {
                lines.add(new int[]{chapter, 0, 0});
            }
            chapterFirstPage[chapter] = pageStarts.size() + 1;
            for (int i = firstLine; i < lines.size(); i += linesPerPage) {
                pageStarts.add(i);
            }
        }
        if (anchorChapter >= 0 && anchorChapter < chapterFirstPage.length) {
            int page = chapterFirstPage[anchorChapter];
            while (page < pageStarts.size() && lines.get(pageStarts.get(page))[0] == anchorChapter
                    && lines.get(pageStarts.get(page))[1] <= anchorOffset) {
                page++;
            }
            currentPage = page;
            anchorChapter = -1;
        }
        currentPage = Math.max(1, Math.min(currentPage, totalPagesCount()));
    }

    private int pageEnd(int page) {
        return page < pageStarts.size() ? pageStarts.get(page) : lines.size();
    }

    private Typeface typeface() {
        if (customFonts && fontConfig != null && fontConfig.LATIN_FONT_REGULAR != null) {
            try {
                return Typeface.createFromAsset(context.getAssets(), fontConfig.LATIN_FONT_REGULAR);
            } catch (RuntimeException e) {
                // The font is not among the assets: the default serif font is used.
            }
        }
        return Typeface.SERIF;
    }

    private static XmlPullParser parser(ZipFile zip, String path) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(read(zip, path)));
        return parser;
    }

    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals(name)) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    private static String read(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new FileNotFoundException(path + " is missing from the EPUB");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String text = bytes.toString("UTF-8");
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }

    /**
     * Resolves an href against the zip path of the document holding it; a fragment is kept.
     */
    private static String resolve(String base, String href) {
        int hash = href.indexOf('#');
        String fragment = hash < 0 ? "" : href.substring(hash);
        String path = hash < 0 ? href : href.substring(0, hash);
        if (path.isEmpty()) {
            return base + fragment;
        }
        List<String> parts = new ArrayList<>(Arrays.asList(base.split("/")));
        parts.remove(parts.size() - 1);
        for (String part : Uri.decode(path).split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return TextUtils.join("/", parts) + fragment;
    }

    /**
     * XHTML to plain text: one paragraph per line, head, scripts and styles left out.
     */
    private static String plainText(String html) {
        String text = HIDDEN.matcher(html).replaceAll("").replaceAll("\\s+", " ");
        text = TAG.matcher(BREAK.matcher(text).replaceAll("\n")).replaceAll("");
        Matcher entity = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String value;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                value = ENTITIES.containsKey(name) ? ENTITIES.get(name) : entity.group();
            }
            entity.appendReplacement(decoded, Matcher.quoteReplacement(value));
        }
        entity.appendTail(decoded);
        StringBuilder result = new StringBuilder();
        for (String line : decoded.toString().split("\n")) {
            line = line.replaceAll("\\s+", " ").trim();
            if (!line.isEmpty()) {
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(line);
            }
        }
        return result.toString();
    }
}
