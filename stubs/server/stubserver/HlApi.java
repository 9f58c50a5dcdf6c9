// Stand-in for the app's two servers (home library API and kiosk store API), run locally; see LocalServer.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubserver.LocalServer.Reply;
import stubserver.LocalServer.Request;

/**
 * The home library API: languages, categories with sections, authors, books, search, banners and
 * book files. Every list root is "data" with the data set's Revision; pages are numbered from 1.
 */
final class HlApi extends LocalServer.Api {
    private static final int PER_PAGE = 5;
    private static final int CATEGORIES_PER_PAGE = 20;
    private static final List<Integer> IMAGE_SIZES = Arrays.asList(128, 256, 512);
    private static final List<String> BANNER_TYPES = Arrays.asList("narrow", "medium", "wide");

    private final Data data;
    private final String base;

    HlApi(Data data, String base, String hash) {
        super(hash);
        this.data = data;
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    @Override
    Reply answer(Request r) {
        String endpoint = r.segment(0);
        if (endpoint == null) {
            return null;
        }
        switch (endpoint) {
            case "languages_list":
                return checked(r, 2, 1, this::languages);
            case "categories_list":
                return checked(r, 3, 1, () -> categories(r.segment(2), r.intParam("page", 1)));
            case "authors_list":
                return checked(r, 4, 1, () -> authors(r.segment(2), r.segment(3), r.intParam("page", 1)));
            case "author_books":
                return checked(r, 5, 1, () -> books(r.segment(2), r.segment(3), r.segment(4), r.intParam("page", 1)));
            case "search_books":
                return checked(r, 3, 1, () -> search(r.segment(2), r.param("s"), r.intParam("page", 1)));
            case "books":
                return "all".equals(r.segment(1)) ? checked(r, 6, 2, () -> allFiles(r.segment(3), r.segment(4), r.segment(5))) : null;
            case "banners":
                return r.path.size() == 1 ? banners() : null;
            case "banner":
                return r.path.size() == 4 ? bannerImage(data, r.segment(1), r.segment(2), r.segment(3)) : null;
            case "book_file":
                return checked(r, 3, 1, () -> bookFile(r.segment(2)));
            case "category_image":
                return r.path.size() == 4 && data.hlCategory(r.segment(1)) != null
                        ? Reply.file("image/png", BookFiles.png(size(r.segment(3)), size(r.segment(3)), r.segment(1) + r.segment(2))) : null;
            case "author_photo":
                return r.path.size() == 2 && data.hlAuthors.containsKey(r.segment(1))
                        ? Reply.file("image/png", BookFiles.png(200, 260, r.segment(1))) : null;
            default:
                return null;
        }
    }

    private Reply languages() {
        Xml x = new Xml().open("data").el("Revision", data.revision);
        for (Data.Language language : data.languages) {
            x.open("Language").el("IsoCode", language.isoCode).el("Name", language.name).close("Language");
        }
        return Reply.xml(x.close("data"));
    }

    private Reply categories(String lang, int page) {
        List<Data.HlCategory> categories = data.hlCategories.stream()
                .filter(c -> c.lang.equalsIgnoreCase(lang)).collect(Collectors.toList());
        Xml x = pageHead(categories.size(), page, CATEGORIES_PER_PAGE).open("Items");
        for (Data.HlCategory category : page(categories, page, CATEGORIES_PER_PAGE)) {
            x.open("Category").el("Id", category.id).el("Name", category.name).el("Type", "books")
                    .el("BooksNb", data.hlBooks.stream().filter(b -> b.categoryId.equals(category.id)).count())
                    .el("Description", category.description).el("InAppPurchaseID", category.inAppPurchaseId);
            image(x, "Title", category.id, "title");
            image(x, "Cover", category.id, "cover");
            image(x, "BottomImage", category.id, "bottom");
            x.open("Sections");
            for (String[] section : category.sections) {
                x.open("Section").el("Id", section[0]).el("Name", section[1]).close("Section");
            }
            x.close("Sections").close("Category");
        }
        return Reply.xml(x.close("Items").close("data"));
    }

    private void image(Xml x, String element, String categoryId, String kind) {
        x.open(element).el("Prefix", base + "/category_image/" + categoryId + "/" + kind).open("Sizes");
        for (int size : IMAGE_SIZES) {
            x.el("Size", size);
        }
        x.close("Sizes").close(element);
    }

    private Reply authors(String categoryId, String sectionId, int page) {
        if (!hasSection(categoryId, sectionId)) {
            return null;
        }
        List<Data.HlAuthor> authors = data.hlBooks.stream()
                .filter(b -> b.categoryId.equals(categoryId) && b.sectionId.equals(sectionId))
                .map(b -> data.hlAuthors.get(b.authorId)).distinct()
                .sorted(Comparator.comparing((Data.HlAuthor a) -> a.shortName)).collect(Collectors.toList());
        Xml x = pageHead(authors.size(), page, PER_PAGE).open("Items");
        for (Data.HlAuthor author : page(authors, page, PER_PAGE)) {
            x.open("Author").el("Id", author.id).el("FullName", author.fullName).el("ShortName", author.shortName)
                    .el("Photo", base + "/author_photo/" + author.id).el("Wiki", author.wiki)
                    .el("YearBorn", author.yearBorn).el("YearDead", author.yearDead).el("IsFeatured", author.featured ? "1" : "0")
                    .close("Author");
        }
        return Reply.xml(x.close("Items").close("data"));
    }

    private Reply books(String authorId, String categoryId, String sectionId, int page) {
        if (!data.hlAuthors.containsKey(authorId) || !hasSection(categoryId, sectionId)) {
            return null;
        }
        return booksList(data.hlBooks.stream()
                .filter(b -> b.authorId.equals(authorId) && b.categoryId.equals(categoryId) && b.sectionId.equals(sectionId))
                .collect(Collectors.toList()), page);
    }

    /** Search by author name, by title, or by either ("all"); case-insensitive, in every language. */
    private Reply search(String type, String query, int page) {
        if (!Arrays.asList("author", "title", "all").contains(type)) {
            return null;
        }
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Data.HlBook> found = new ArrayList<>();
        for (Data.HlBook book : q.isEmpty() ? new ArrayList<Data.HlBook>() : data.hlBooks) {
            Data.HlAuthor author = data.hlAuthors.get(book.authorId);
            boolean byAuthor = author.fullName.toLowerCase(Locale.ROOT).contains(q) || author.shortName.toLowerCase(Locale.ROOT).contains(q);
            boolean byTitle = book.name.toLowerCase(Locale.ROOT).contains(q);
            if (type.equals("author") ? byAuthor : type.equals("title") ? byTitle : byAuthor || byTitle) {
                found.add(book);
            }
        }
        return booksList(found, page);
    }

    private Reply booksList(List<Data.HlBook> books, int page) {
        books.sort(Comparator.comparing((Data.HlBook b) -> b.name));
        Xml x = pageHead(books.size(), page, PER_PAGE).open("Items");
        for (Data.HlBook book : page(books, page, PER_PAGE)) {
            Data.HlAuthor author = data.hlAuthors.get(book.authorId);
            Data.HlCategory category = data.hlCategory(book.categoryId);
            x.open("Book").el("Id", book.id).el("Name", book.name).el("File", fileUrl(book)).el("FileSize", book.text.bytes().length)
                    .open("TableOfContents");
            for (String title : book.text.titles()) {
                x.el("Chapter", title);
            }
            x.close("TableOfContents").el("Wiki", book.wiki).el("Annotation", book.annotation)
                    .open("Author").el("Id", author.id).el("Name", author.fullName).close("Author")
                    .open("Category").el("Id", category.id).el("Name", category.name).el("InAppPurchaseID", category.inAppPurchaseId)
                    .el("lang", category.lang).close("Category")
                    .close("Book");
        }
        return Reply.xml(x.close("Items").close("data"));
    }

    private Reply allFiles(String lang, String categoryId, String sectionId) {
        Data.HlCategory category = data.hlCategory(categoryId);
        if (category == null || !category.lang.equalsIgnoreCase(lang) || !hasSection(categoryId, sectionId)) {
            return null;
        }
        Xml x = new Xml().open("data").el("Revision", data.revision);
        for (Data.HlBook book : data.hlBooks) {
            if (book.categoryId.equals(categoryId) && book.sectionId.equals(sectionId)) {
                x.open("Book").el("Id", book.id).el("File", fileUrl(book)).close("Book");
            }
        }
        return Reply.xml(x.close("data"));
    }

    private Reply banners() {
        Xml x = new Xml().open("data").el("Revision", data.revision);
        for (Data.Banner banner : data.banners) {
            if (banner.api.equals("hl")) {
                banner(x, banner, base);
            }
        }
        return Reply.xml(x.close("data"));
    }

    /** A banner element of BannersList; shared with the kiosk API. */
    static void banner(Xml x, Data.Banner banner, String base) {
        x.open("Banner").open("MetaInfo").el("ID", banner.id).el("Url", banner.url).close("MetaInfo").open("DownloadLinks");
        for (String type : Arrays.asList("Wide", "Medium", "Narrow")) {
            x.open(type).el("Link", base + "/banner/" + type.toLowerCase(Locale.ROOT) + "/" + banner.id + "/1024").close(type);
        }
        x.close("DownloadLinks").close("Banner");
    }

    /** A banner picture, as wide as the size asked for and a third as high; shared with the kiosk API. */
    static Reply bannerImage(Data data, String type, String id, String size) {
        if (!BANNER_TYPES.contains(type) || data.banners.stream().noneMatch(b -> String.valueOf(b.id).equals(id))) {
            return null;
        }
        int width = size(size);
        return Reply.file("image/png", BookFiles.png(width, Math.max(1, width / 3), "banner" + id));
    }

    private Reply bookFile(String id) {
        Data.HlBook book = data.hlBook(id);
        return book == null ? null : Reply.file("text/plain; charset=utf-8", book.text.bytes());
    }

    private String fileUrl(Data.HlBook book) {
        return base + "/book_file/" + hash + "/" + book.id;
    }

    private boolean hasSection(String categoryId, String sectionId) {
        Data.HlCategory category = data.hlCategory(categoryId);
        return category != null && category.sections.stream().anyMatch(s -> s[0].equals(sectionId));
    }

    static int size(String segment) {
        return Math.max(1, Integer.parseInt(segment));
    }

    private Xml pageHead(int total, int page, int perPage) {
        return new Xml().open("data").el("Revision", data.revision).el("NbResults", total).el("Page", page)
                .el("TotalPages", totalPages(total, perPage)).el("PerPage", perPage);
    }

    static int totalPages(int total, int perPage) {
        return Math.max(1, (total + perPage - 1) / perPage);
    }

    static <T> List<T> page(List<T> items, int page, int perPage) {
        int from = Math.min(items.size(), Math.max(0, page - 1) * perPage);
        return items.subList(from, Math.min(items.size(), from + perPage));
    }
}
