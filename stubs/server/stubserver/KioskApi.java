// Stand-in for the app's two servers (home library API and kiosk store API), run locally; see LocalServer.
package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.LocalServer.Reply;
import stubserver.LocalServer.Request;

/**
 * The kiosk store API: catalogue, book details and files, search, banners, accounts, purchases,
 * subscriptions and read tracking. A user is known by the identity parameter the app sends
 * (username, facebook_id or temp_username); what each identity bought is kept in memory.
 */
final class KioskApi extends LocalServer.Api {
    private static final int PER_PAGE = 5;
    private static final List<Integer> COVER_SIZES = Arrays.asList(200, 400, 600, 800);
    private static final List<String> IDENTITY_PARAMS = Arrays.asList("username", "facebook_id", "temp_username");
    private static final List<String> FORMATS = Arrays.asList("TXT", "EPUB", "FB2", "MOBI", "PDF", "RTF", "MP3", "ASH");
    private static final DateTimeFormatter SOLD_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private static final String SUCCESS = "success";

    private final Data data;
    private final String base;
    private final Set<Integer> bestsellers;
    private final Set<Integer> novelties;

    /** Account e-mail to the password exactly as sent at sign-up (MD5 hex, or Base64 of MD5 for old accounts). */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<Integer>> owned = new HashMap<>();
    /** Per identity: purchase token, sold at, months. */
    private final Map<String, Set<List<String>>> subscriptions = new HashMap<>();
    private final Map<String, Set<String>> bundles = new HashMap<>();
    private final Map<String, Set<Integer>> reads = new HashMap<>();
    /** Per identity: book id, price, currency id, app version, platform. */
    private final Map<String, Set<List<String>>> sales = new HashMap<>();
    /** Purchase tokens already checked, with the product each belongs to. */
    private final Map<String, String> receipts = new HashMap<>();

    KioskApi(Data data, String base, String hash) {
        super(hash);
        this.data = data;
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.bestsellers = top(Comparator.comparingInt((Data.KioskBook b) -> -b.popularity));
        this.novelties = top(Comparator.comparing((Data.KioskBook b) -> b.salesStartAt).reversed());
        passwords.putAll(data.users);
        for (String[] purchase : data.purchases) {
            add(owned, purchase[0], Integer.parseInt(purchase[1]));
        }
    }

    @Override
    Reply answer(Request r) {
        String endpoint = r.segment(0);
        if (endpoint == null) {
            return null;
        }
        String lang = r.param("lang");
        switch (endpoint) {
            case "categories":
                if (r.path.size() == 2) {
                    return checked(r, 2, 1, () -> categories(lang));
                }
                if ("thumbnails".equals(r.segment(2))) {
                    return checked(r, 5, 3, () -> data.kioskCategory(r.segment(1)) == null ? null
                            : Reply.file("image/png", BookFiles.png(HlApi.size(r.segment(4)), HlApi.size(r.segment(4)), r.segment(1))));
                }
                return checked(r, 3, 2, () -> category(r.segment(1), r));
            case "shps_books":
                return book(r);
            case "shps_subscription_books":
                return subscriptionBook(r);
            case "banners":
                return r.path.size() == 1 ? banners(lang) : null;
            case "banner":
                return r.path.size() == 4 ? HlApi.bannerImage(data, r.segment(1), r.segment(2), r.segment(3)) : null;
            case "signup":
                return checked(r, 2, 1, () -> signUp(r));
            case "auth":
                return checked(r, 2, 1, () -> logIn(r));
            case "request-password":
                return r.path.size() == 1 ? restorePassword(r.param("username")) : null;
            case "user_books":
                return checked(r, 2, 1, () -> userBooks(identity(r), r.intParam("page", 1)));
            case "check-purchase":
                return checked(r, 2, 1, () -> checkPurchase(r.param("product_id"), r.param("token")));
            case "purchased-subscribe":
                return checked(r, 2, 1, () -> subscriptionBought(r));
            case "purchased-bundle":
                return checked(r, 2, 1, () -> bundleBought(r));
            default:
                return null;
        }
    }

    private Reply book(Request r) {
        String second = r.segment(1);
        if ("menu".equals(second)) {
            return checked(r, 4, 3, () -> menuBooks(r.segment(2), r));
        }
        if ("search".equals(second)) {
            return checked(r, 4, 2, () -> search(r.segment(3), r.param("s"), r));
        }
        if ("purchase".equals(second)) {
            return checked(r, 4, 3, () -> purchase(bookById(r.segment(2)), r));
        }
        Data.KioskBook book = bookById(second);
        if (book == null) {
            return null;
        }
        String action = r.segment(2);
        if (r.path.size() == 3) {
            return checked(r, 3, 2, () -> Reply.xml(fullBook(new Xml(), book, identity(r))));
        }
        if ("thumbnails".equals(action)) {
            return checked(r, 5, 3, () -> Reply.file("image/png",
                    BookFiles.png(HlApi.size(r.segment(4)), HlApi.size(r.segment(4)) * 3 / 2, "book" + book.id)));
        }
        if ("download".equals(action)) {
            return checked(r, 5, 3, () -> {
                if (book.tier != 0 && !owns(identity(r), book)) {
                    return Reply.error(403);
                }
                return bookFile(book, book.text, book.format(r.segment(4)));
            });
        }
        if ("fragment".equals(action)) {
            return checked(r, 4, 3, () -> Reply.file("text/plain; charset=utf-8", book.text.fragment().bytes()));
        }
        if ("download-fragment".equals(action)) {
            return checked(r, 5, 3, () -> bookFile(book, book.text.fragment(), book.fragmentFormat(r.segment(4))));
        }
        return null;
    }

    private Reply subscriptionBook(Request r) {
        Data.KioskBook book = bookById(r.segment(1));
        if (book == null) {
            return null;
        }
        String identity = identity(r);
        if ("download".equals(r.segment(2))) {
            return checked(r, 5, 3, () -> hasSubscription(identity) ? bookFile(book, book.text, book.format(r.segment(4))) : Reply.error(403));
        }
        if ("read".equals(r.segment(2))) {
            return checked(r, 4, 3, () -> {
                if (identity == null) {
                    return Reply.error(403);
                }
                add(reads, identity, book.id);
                return Reply.xml(new Xml().open("data").close("data"));
            });
        }
        return null;
    }

    private Reply categories(String lang) {
        Xml x = new Xml().open("Categories");
        for (Data.KioskCategory category : data.kioskCategories) {
            if (category.parentId.isEmpty()) {
                categoryHead(x, category, lang).open("SHPSBooks").el("NumberOfBooks", booksOf(category.id, lang).size())
                        .close("SHPSBooks").close("Category");
            }
        }
        return Reply.xml(x.close("Categories"));
    }

    /** A category with its subcategories (with their counts) and one page of its books. */
    private Reply category(String id, Request r) {
        Data.KioskCategory category = data.kioskCategory(id);
        if (category == null) {
            return null;
        }
        Xml x = new Xml();
        categoryHead(x, category, r.param("lang"));
        booksList(x, sorted(booksOf(id, r.param("lang")), r.param("order")), r.intParam("page", 1), identity(r));
        return Reply.xml(x.close("Category"));
    }

    /** Opens a Category element and writes its MetaInfo and Subcategories, each with its book count. */
    private Xml categoryHead(Xml x, Data.KioskCategory category, String lang) {
        x.open("Category").open("MetaInfo").el("ID", category.id).el("Name", category.name).close("MetaInfo").open("Subcategories");
        for (Data.KioskCategory child : data.kioskCategories) {
            if (child.parentId.equals(category.id)) {
                categoryHead(x, child, lang).open("SHPSBooks").el("NumberOfBooks", booksOf(child.id, lang).size())
                        .close("SHPSBooks").close("Category");
            }
        }
        return x.close("Subcategories");
    }

    /** The books of a super-category's categories, in the super-category's own order. */
    private Reply menuBooks(String menuId, Request r) {
        for (Data.Menu menu : data.menus) {
            if (menu.id.equals(menuId)) {
                Set<Data.KioskBook> books = new LinkedHashSet<>();
                for (String categoryId : menu.categoryIds) {
                    books.addAll(booksOf(categoryId, r.param("lang")));
                }
                return Reply.xml(booksList(new Xml(), sorted(new ArrayList<>(books), menu.order), r.intParam("page", 1), identity(r)));
            }
        }
        return null;
    }

    /** Search by title, author, tag, or all three; case-insensitive, in the request's language. */
    private Reply search(String type, String keyword, Request r) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        Predicate<Data.KioskBook> title = b -> b.title.toLowerCase(Locale.ROOT).contains(k);
        Predicate<Data.KioskBook> author = b -> b.author.toLowerCase(Locale.ROOT).contains(k);
        Predicate<Data.KioskBook> tag = b -> b.tags.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).equals(k));
        Predicate<Data.KioskBook> match;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "title":
                match = title;
                break;
            case "author":
                match = author;
                break;
            case "tag":
                match = tag;
                break;
            case "all":
                match = title.or(author).or(b -> b.tags.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(k)));
                break;
            default:
                return null;
        }
        List<Data.KioskBook> found = data.kioskBooks.stream()
                .filter(b -> !k.isEmpty() && inLang(b, r.param("lang")) && match.test(b)).collect(Collectors.toList());
        return Reply.xml(booksList(new Xml(), sorted(found, null), r.intParam("page", 1), identity(r)));
    }

    private Reply userBooks(String identity, int page) {
        List<Data.KioskBook> books = new ArrayList<>();
        for (int id : owned.getOrDefault(identity, new LinkedHashSet<>())) {
            books.add(data.kioskBook(id));
        }
        books.sort(Comparator.comparingInt(b -> b.id));
        return Reply.xml(booksList(new Xml(), books, page, identity));
    }

    private Reply banners(String lang) {
        Xml x = new Xml().open("data");
        for (Data.Banner banner : data.banners) {
            if (banner.api.equals("kiosk") && (banner.lang.isEmpty() || lang == null || lang.isEmpty() || banner.lang.equalsIgnoreCase(lang))) {
                HlApi.banner(x, banner, base);
            }
        }
        return Reply.xml(x.close("data"));
    }

    private Xml booksList(Xml x, List<Data.KioskBook> books, int page, String identity) {
        x.open("SHPSBooks");
        for (Data.KioskBook book : HlApi.page(books, page, PER_PAGE)) {
            fullBook(x, book, identity);
        }
        return x.el("NumberOfBooks", books.size()).el("Page", page).el("Total", HlApi.totalPages(books.size(), PER_PAGE)).close("SHPSBooks");
    }

    private Xml fullBook(Xml x, Data.KioskBook book, String identity) {
        String bookPath = base + "/shps_books/" + book.id;
        x.open("SHPSBook").el("Id", book.id).el("Title", book.title).el("Author", book.author)
                .el("Fragment", bookPath + "/fragment/" + hash)
                .open("Cover").el("Prefix", bookPath + "/thumbnails/" + hash).open("Sizes");
        for (int size : COVER_SIZES) {
            x.el("Size", size);
        }
        x.close("Sizes").close("Cover")
                .el("Discount", book.discount).el("Annotation", book.annotation)
                .el("Volume", Math.max(1, book.text.plain().length() / 1500))
                .el("SalesStartAt", book.salesStartAt).el("RightholderName", book.publisher);
        if (book.tier == 0) {
            x.open("Price").el("UAH", "Безкоштовно").el("USD", "Free").el("RUB", "Бесплатно").close("Price");
        } else {
            x.open("Price").el("UAH", (book.tier * 41 - 1) + " ₴").el("USD", "$" + (book.tier - 1) + ".99")
                    .el("RUB", (book.tier * 90 - 1) + " ₽").close("Price");
        }
        formats(x, "Download", bookPath + "/download/" + hash, book.formats);
        if (!book.fragmentFormats.isEmpty()) {
            formats(x, "Fragmentfile", bookPath + "/download-fragment/" + hash, book.fragmentFormats);
        }
        x.open("Tags");
        for (String tag : book.tags) {
            x.el("Tag", tag);
        }
        x.close("Tags").el("Tier", book.tier).el("Bestseller", bestsellers.contains(book.id) ? 1 : 0).el("Hit", 0)
                .el("Novelty", novelties.contains(book.id) ? 1 : 0).el("Free", book.tier == 0 ? 1 : 0).el("Purchased", owns(identity, book) ? 1 : 0)
                .open("Categories");
        for (String categoryId : book.categoryIds) {
            x.open("Category").el("Id", categoryId).el("Name", data.kioskCategory(categoryId).name).close("Category");
        }
        return x.close("Categories").el("Type", book.format("Ash") != null ? "audiobook" : "book")
                .el("SubscriptionTrigger", base + "/shps_subscription_books/" + book.id + "/read/" + hash).close("SHPSBook");
    }

    private void formats(Xml x, String element, String prefix, List<String> formats) {
        x.open(element).el("Prefix", prefix).open("Formats");
        for (String format : FORMATS) {
            boolean available = formats.stream().anyMatch(f -> f.equalsIgnoreCase(format));
            x.el(format, available ? 1 : 0);
        }
        x.close("Formats").close(element);
    }

    private Reply bookFile(Data.KioskBook book, Data.Text text, String format) {
        if (format == null) {
            return null;
        }
        switch (format.toLowerCase(Locale.ROOT)) {
            case "txt":
                return Reply.file("text/plain; charset=utf-8", text.bytes());
            case "pdf":
                return Reply.file("application/pdf", BookFiles.pdf(book.title, book.author, text));
            case "epub":
                return Reply.file("application/epub+zip", BookFiles.epub(String.valueOf(book.id), book.title, book.author, book.lang, text));
            case "ash":
                return Reply.file("application/zip", BookFiles.ash(book.title, book.author, text));
            case "fb2":
                return Reply.file("application/x-fictionbook+xml", BookFiles.fb2(book.title, book.author, book.lang, text));
            default:
                return null;
        }
    }

    private Reply signUp(Request r) {
        String account;
        String facebookId = r.param("facebook_id");
        if (facebookId != null && !facebookId.isEmpty()) {
            account = "facebook_id=" + facebookId;
        } else {
            String email = r.param("email");
            String password = r.param("password");
            if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                return authReply(null, "E-mail and password are required");
            }
            if (passwords.containsKey(email)) {
                return authReply(null, "This e-mail is already registered");
            }
            passwords.put(email, password);
            account = "username=" + email;
        }
        mergeTemporaryUser(r.param("temp_username"), account);
        return authReply(SUCCESS, null);
    }

    private Reply logIn(Request r) {
        String email = r.param("email");
        String stored = email == null ? null : passwords.get(email);
        if (stored == null) {
            return authReply(null, "No account with this e-mail");
        }
        if (!stored.equals(r.param("password"))) {
            return authReply(null, "Wrong password");
        }
        mergeTemporaryUser(r.param("temp_username"), "username=" + email);
        return authReply(SUCCESS, null);
    }

    private Reply restorePassword(String email) {
        if (email == null || !passwords.containsKey(email)) {
            return authReply(null, "No account with this e-mail");
        }
        return authReply(SUCCESS, null);
    }

    private static Reply authReply(String result, String error) {
        return Reply.xml(new Xml().open("data").el("result", result).el("error", error).close("data"));
    }

    /** What was bought before logging in, under the device's temporary name, goes to the account. */
    private void mergeTemporaryUser(String tempUserName, String account) {
        if (tempUserName == null || tempUserName.isEmpty()) {
            return;
        }
        String temp = "temp_username=" + tempUserName;
        moveAll(owned, temp, account);
        moveAll(subscriptions, temp, account);
        moveAll(bundles, temp, account);
        moveAll(reads, temp, account);
        moveAll(sales, temp, account);
    }

    private static <T> void moveAll(Map<String, Set<T>> records, String from, String to) {
        Set<T> moved = records.remove(from);
        if (moved != null) {
            for (T item : moved) {
                add(records, to, item);
            }
        }
    }

    /**
     * With a price: the sale report sent after a store payment. Without: the book is recorded as
     * the identity's own; a paid book only once its sale was reported.
     */
    private Reply purchase(Data.KioskBook book, Request r) {
        String identity = identity(r);
        if (book == null) {
            return null;
        }
        if (identity == null) {
            return Reply.error(403);
        }
        if (r.param("price") != null) {
            add(sales, identity, Arrays.asList(String.valueOf(book.id), r.param("price"), r.param("currency_id"), r.param("version"), r.param("platform")));
            return purchaseReply(SUCCESS, null);
        }
        boolean reported = sales.getOrDefault(identity, new LinkedHashSet<>()).stream().anyMatch(s -> s.get(0).equals(String.valueOf(book.id)));
        if (book.tier != 0 && !reported) {
            return purchaseReply("Error", "No payment reported for this book");
        }
        add(owned, identity, book.id);
        return purchaseReply(SUCCESS, null);
    }

    private Reply subscriptionBought(Request r) {
        String identity = identity(r);
        if (identity == null) {
            return Reply.error(403);
        }
        String months = r.param("time_interval");
        if (r.param("receipt_data") == null || months == null || !months.matches("\\d+")) {
            return purchaseReply("Error", "Receipt and time interval are required");
        }
        add(subscriptions, identity, Arrays.asList(r.param("receipt_data"), r.param("sold_at"), months));
        return purchaseReply(SUCCESS, null);
    }

    private Reply bundleBought(Request r) {
        String identity = identity(r);
        if (identity == null) {
            return Reply.error(403);
        }
        String sku = r.param("in_app_purchase_id");
        if (data.hlCategories.stream().noneMatch(c -> !c.inAppPurchaseId.isEmpty() && c.inAppPurchaseId.equals(sku))) {
            return purchaseReply("Error", "Unknown bundle");
        }
        add(bundles, identity, sku);
        return purchaseReply(SUCCESS, null);
    }

    /**
     * A store receipt is accepted for a product this store sells, once per token: a token
     * already recorded for another product is refused.
     */
    private Reply checkPurchase(String productId, String token) {
        boolean known = data.products.containsKey(productId)
                || data.hlCategories.stream().anyMatch(c -> !c.inAppPurchaseId.isEmpty() && c.inAppPurchaseId.equals(productId));
        if (!known) {
            return purchaseReply("Error", "Unknown product");
        }
        if (token == null || token.isEmpty()) {
            return purchaseReply("Error", "No purchase token");
        }
        String recorded = receipts.get(token);
        if (recorded != null && !recorded.equals(productId)) {
            return purchaseReply("Error", "The token belongs to another product");
        }
        receipts.put(token, productId);
        return purchaseReply("Purchased", null);
    }

    private static Reply purchaseReply(String result, String error) {
        return Reply.xml(new Xml().open("data").el("result", result).el("error", error).close("data"));
    }

    private boolean owns(String identity, Data.KioskBook book) {
        return identity != null && owned.getOrDefault(identity, new LinkedHashSet<>()).contains(book.id);
    }

    private boolean hasSubscription(String identity) {
        if (identity == null) {
            return false;
        }
        for (List<String> subscription : subscriptions.getOrDefault(identity, new LinkedHashSet<>())) {
            try {
                LocalDateTime end = LocalDateTime.parse(subscription.get(1), SOLD_AT).plusMonths(Integer.parseInt(subscription.get(2)));
                if (end.isAfter(LocalDateTime.now())) {
                    return true;
                }
            } catch (DateTimeParseException | NullPointerException e) {
                // a report without a readable date grants nothing
            }
        }
        return false;
    }

    /** The identity parameter the app adds: username or facebook_id when logged in, temp_username otherwise. */
    private static String identity(Request r) {
        for (String name : IDENTITY_PARAMS) {
            String value = r.param(name);
            if (value != null && !value.isEmpty() && !value.equals("null")) {
                return name + "=" + value;
            }
        }
        return null;
    }

    private Data.KioskBook bookById(String segment) {
        return segment != null && segment.matches("\\d{1,9}") ? data.kioskBook(Integer.parseInt(segment)) : null;
    }

    /** Books of a category ("*": of all) and of its subcategories, in the language asked for (all when none). */
    private List<Data.KioskBook> booksOf(String categoryId, String lang) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(categoryId);
        for (boolean grown = true; grown; ) {
            grown = false;
            for (Data.KioskCategory category : data.kioskCategories) {
                if (ids.contains(category.parentId) && ids.add(category.id)) {
                    grown = true;
                }
            }
        }
        return data.kioskBooks.stream()
                .filter(b -> inLang(b, lang) && (categoryId.equals("*") || b.categoryIds.stream().anyMatch(ids::contains)))
                .collect(Collectors.toList());
    }

    private static boolean inLang(Data.KioskBook book, String lang) {
        return lang == null || lang.isEmpty() || book.lang.equalsIgnoreCase(lang);
    }

    /** Most popular first, or newest first for order=novelty. */
    private static List<Data.KioskBook> sorted(List<Data.KioskBook> books, String order) {
        Comparator<Data.KioskBook> comparator = "novelty".equalsIgnoreCase(order)
                ? Comparator.comparing((Data.KioskBook b) -> b.salesStartAt).reversed()
                : Comparator.comparingInt((Data.KioskBook b) -> -b.popularity);
        books.sort(comparator.thenComparingInt(b -> b.id));
        return books;
    }

    private Set<Integer> top(Comparator<Data.KioskBook> comparator) {
        return data.kioskBooks.stream().sorted(comparator).limit(3).map(b -> b.id).collect(Collectors.toSet());
    }

    private static <T> void add(Map<String, Set<T>> records, String identity, T item) {
        records.computeIfAbsent(identity, k -> new LinkedHashSet<>()).add(item);
    }
}
