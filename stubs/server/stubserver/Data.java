// Stand-in for the app's two servers (home library API and kiosk store API), run locally; see LocalServer.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * The data set, read from line-based text files: one record a line, fields split by "|", blank
 * lines and lines starting with "#" skipped. Book texts are plain UTF-8 files under texts/, where
 * a line starting with "# " opens a chapter.
 */
final class Data {
    final List<Language> languages = new ArrayList<>();
    final List<HlCategory> hlCategories = new ArrayList<>();
    final Map<String, HlAuthor> hlAuthors = new LinkedHashMap<>();
    final List<HlBook> hlBooks = new ArrayList<>();
    final List<Banner> banners = new ArrayList<>();
    final List<KioskCategory> kioskCategories = new ArrayList<>();
    final List<Menu> menus = new ArrayList<>();
    final List<KioskBook> kioskBooks = new ArrayList<>();
    final Map<String, String> products = new LinkedHashMap<>();
    final Map<String, String> users = new LinkedHashMap<>();
    final List<String[]> purchases = new ArrayList<>();
    /** Changes whenever any data file changes; sent as the home library's Revision. */
    long revision;

    static Data load(Path dir) throws IOException {
        Data data = new Data();
        for (String[] f : lines(dir.resolve("languages.txt"))) {
            data.languages.add(new Language(f));
        }
        for (String[] f : lines(dir.resolve("hl/categories.txt"))) {
            data.hlCategories.add(new HlCategory(f));
        }
        for (String[] f : lines(dir.resolve("hl/authors.txt"))) {
            data.hlAuthors.put(f[0], new HlAuthor(f));
        }
        for (String[] f : lines(dir.resolve("hl/books.txt"))) {
            data.hlBooks.add(new HlBook(f, Text.read(dir.resolve("texts").resolve(f[5]))));
        }
        for (String[] f : lines(dir.resolve("banners.txt"))) {
            data.banners.add(new Banner(f));
        }
        for (String[] f : lines(dir.resolve("kiosk/categories.txt"))) {
            data.kioskCategories.add(new KioskCategory(f));
        }
        for (String[] f : lines(dir.resolve("kiosk/menu.txt"))) {
            data.menus.add(new Menu(f));
        }
        for (String[] f : lines(dir.resolve("kiosk/books.txt"))) {
            data.kioskBooks.add(new KioskBook(f, Text.read(dir.resolve("texts").resolve(f[13]))));
        }
        for (String[] f : lines(dir.resolve("kiosk/products.txt"))) {
            data.products.put(f[0], f[1]);
        }
        for (String[] f : lines(dir.resolve("kiosk/users.txt"))) {
            data.users.put(f[0], f[1]);
        }
        data.purchases.addAll(lines(dir.resolve("kiosk/purchases.txt")));
        CRC32 crc = new CRC32();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                crc.update(Files.readAllBytes(file));
            }
        }
        data.revision = crc.getValue();
        return data;
    }

    private static List<String[]> lines(Path file) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.split("\\|", -1));
            }
        }
        return records;
    }

    private static List<String> list(String field) {
        List<String> items = new ArrayList<>();
        for (String item : field.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    HlCategory hlCategory(String id) {
        for (HlCategory category : hlCategories) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }

    HlBook hlBook(String id) {
        for (HlBook book : hlBooks) {
            if (book.id.equals(id)) {
                return book;
            }
        }
        return null;
    }

    KioskCategory kioskCategory(String id) {
        for (KioskCategory category : kioskCategories) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        return null;
    }

    KioskBook kioskBook(int id) {
        for (KioskBook book : kioskBooks) {
            if (book.id == id) {
                return book;
            }
        }
        return null;
    }

    static final class Language {
        final String isoCode;
        final String name;

        Language(String[] f) {
            isoCode = f[0];
            name = f[1];
        }
    }

    static final class HlCategory {
        final String id;
        final String lang;
        final String name;
        final String inAppPurchaseId;
        /** Pairs of section id and name. */
        final List<String[]> sections = new ArrayList<>();
        final String description;

        HlCategory(String[] f) {
            id = f[0];
            lang = f[1];
            name = f[2];
            inAppPurchaseId = f[3];
            for (String section : f[4].split(";")) {
                sections.add(section.split(":", 2));
            }
            description = f[5];
        }
    }

    static final class HlAuthor {
        final String id;
        final String fullName;
        final String shortName;
        final String yearBorn;
        final String yearDead;
        final boolean featured;
        final String wiki;

        HlAuthor(String[] f) {
            id = f[0];
            fullName = f[1];
            shortName = f[2];
            yearBorn = f[3];
            yearDead = f[4];
            featured = "1".equals(f[5]);
            wiki = f[6];
        }
    }

    static final class HlBook {
        final String id;
        final String authorId;
        final String categoryId;
        final String sectionId;
        final String name;
        final Text text;
        final String wiki;
        final String annotation;

        HlBook(String[] f, Text text) {
            id = f[0];
            authorId = f[1];
            categoryId = f[2];
            sectionId = f[3];
            name = f[4];
            this.text = text;
            wiki = f[6];
            annotation = f[7];
        }
    }

    static final class Banner {
        final int id;
        final String api;
        final String lang;
        final String url;

        Banner(String[] f) {
            id = Integer.parseInt(f[0]);
            api = f[1];
            lang = f[2];
            url = f[3];
        }
    }

    static final class KioskCategory {
        final String id;
        final String parentId;
        final String name;

        KioskCategory(String[] f) {
            id = f[0];
            parentId = f[1];
            name = f[2];
        }
    }

    static final class Menu {
        final String id;
        final String name;
        /** Category ids, or "*" for all. */
        final List<String> categoryIds;
        final String order;

        Menu(String[] f) {
            id = f[0];
            name = f[1];
            categoryIds = list(f[2]);
            order = f[3];
        }
    }

    static final class KioskBook {
        final int id;
        final String lang;
        final String title;
        final String author;
        final List<String> categoryIds;
        final List<String> tags;
        final int tier;
        final float discount;
        final int popularity;
        final String salesStartAt;
        final List<String> formats;
        final List<String> fragmentFormats;
        final String publisher;
        final Text text;
        final String annotation;

        KioskBook(String[] f, Text text) {
            id = Integer.parseInt(f[0]);
            lang = f[1];
            title = f[2];
            author = f[3];
            categoryIds = list(f[4]);
            tags = list(f[5]);
            tier = Integer.parseInt(f[6]);
            discount = Float.parseFloat(f[7]);
            popularity = Integer.parseInt(f[8]);
            salesStartAt = f[9];
            formats = list(f[10]);
            fragmentFormats = list(f[11]);
            publisher = f[12];
            this.text = text;
            annotation = f[14];
        }

        String format(String name) {
            for (String format : formats) {
                if (format.equalsIgnoreCase(name)) {
                    return format;
                }
            }
            return null;
        }

        String fragmentFormat(String name) {
            for (String format : fragmentFormats) {
                if (format.equalsIgnoreCase(name)) {
                    return format;
                }
            }
            return null;
        }
    }

    static final class Chapter {
        final String title;
        final String body;

        Chapter(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }

    /** A book text: an optional opening (title lines) and its chapters. */
    static final class Text {
        final String opening;
        final List<Chapter> chapters;

        Text(String opening, List<Chapter> chapters) {
            this.opening = opening;
            this.chapters = chapters;
        }

        static Text read(Path file) throws IOException {
            List<Chapter> chapters = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            String opening = null;
            String title = null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.startsWith("# ")) {
                    if (title == null) {
                        opening = current.toString().trim();
                    } else {
                        chapters.add(new Chapter(title, current.toString().trim()));
                    }
                    title = line.substring(2).trim();
                    current.setLength(0);
                } else {
                    current.append(line).append('\n');
                }
            }
            if (title == null) {
                throw new IOException(file + " has no chapter");
            }
            chapters.add(new Chapter(title, current.toString().trim()));
            return new Text(opening, chapters);
        }

        /** The first chapter, the free excerpt of a store book. */
        Text fragment() {
            return new Text(opening, new ArrayList<>(chapters.subList(0, 1)));
        }

        String plain() {
            StringBuilder out = new StringBuilder();
            if (!opening.isEmpty()) {
                out.append(opening).append("\n\n");
            }
            for (Chapter chapter : chapters) {
                out.append(chapter.title).append("\n\n").append(chapter.body).append("\n\n");
            }
            return out.toString();
        }

        byte[] bytes() {
            return plain().getBytes(StandardCharsets.UTF_8);
        }

        List<String> titles() {
            List<String> titles = new ArrayList<>();
            for (Chapter chapter : chapters) {
                titles.add(chapter.title);
            }
            return titles;
        }

        /** Body paragraphs of a chapter, split at blank lines. */
        static List<String> paragraphs(String body) {
            List<String> paragraphs = new ArrayList<>();
            for (String paragraph : Arrays.asList(body.split("\n\\s*\n"))) {
                if (!paragraph.trim().isEmpty()) {
                    paragraphs.add(paragraph.trim().replace('\n', ' '));
                }
            }
            return paragraphs;
        }
    }
}
