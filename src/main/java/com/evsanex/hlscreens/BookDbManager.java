/*
 * Keeps a user's favorite books and text bookmarks in two separate Realm files, both opened in the
 * constructor with the same schema version and migration. Favorites are matched by book id, and
 * bookmarks by book name plus a text position inside a caller-supplied range. Each toggle method
 * queries first, then, inside one transaction, either creates a record or deletes the one it
 * found. Both Realm instances are held for the manager's lifetime.
 */
package com.evsanex.hlscreens;

import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.hlscreens.main.contents.Bookmark;
import com.evsanex.hlscreens.main.favorites.FavoriteBook;
import com.evsanex.user.HLRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookDbManager {

    private final Realm favoritesRealm;
    private final Realm bookmarksRealm;

    public BookDbManager() {
        // Realm must be initialised with the application context before any configuration is built
        // or instance opened.
        Realm.init(HLApplication.get());
        RealmConfiguration configurationFavs = new RealmConfiguration
                .Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("favorites.db")
                .build();
        RealmConfiguration configurationBookm = new RealmConfiguration
                .Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("bookmarks.db")
                .build();
        favoritesRealm = Realm.getInstance(configurationFavs);
        bookmarksRealm = Realm.getInstance(configurationBookm);
    }

    public List<Book> getFavoritesBook() {
        RealmResults<FavoriteBook> result = favoritesRealm.where(FavoriteBook.class)
                .findAll();

        List<Book> books = new ArrayList<>();
        for (FavoriteBook favoriteBook : result) {
            books.add(Book.fromFavBook(favoriteBook));
        }
        return books;
    }

    public boolean isFavorite(Book book) {
        // True when any FavoriteBook carries this book's id.
        return favoritesRealm.where(FavoriteBook.class)
                .equalTo("id", book.getId())
                .findFirst() != null;
    }

    public void toggleFavorite(Book book) {
        // The lookup runs before the transaction, and its result alone decides whether to add or
        // remove.
        FavoriteBook favoriteBook = favoritesRealm.where(FavoriteBook.class).equalTo("id", book.getId()).findFirst();
        favoritesRealm.beginTransaction();
        if (favoriteBook == null) {
            // The book id is passed as the new object's primary key, then the remaining fields are
            // filled from the book.
            FavoriteBook newFav = favoritesRealm.createObject(FavoriteBook.class, book.getId());
            book.toFavBook(favoritesRealm, newFav);
        } else {
            favoriteBook.deleteFromRealm();
        }
        favoritesRealm.commitTransaction();
    }

    /**
     * Both bounds are inclusive, so a bookmark at position 120 matches the range 100 to 150.
     * Returns the first match, or null.
     */
    public Bookmark getBookmark(String bookName, int startIndex, int stopIndex) {
        return bookmarksRealm.where(Bookmark.class)
                .equalTo("bookName", bookName)
                .greaterThanOrEqualTo("textPosition", startIndex)
                .lessThanOrEqualTo("textPosition", stopIndex)
                .findFirst();
    }

    public void toggleBookmark(String bookName, int startIndex, int stopIndex, String snippet) {
        Bookmark bookmark = bookmarksRealm.where(Bookmark.class)
                .equalTo("bookName", bookName)
                .greaterThanOrEqualTo("textPosition", startIndex)
                .lessThanOrEqualTo("textPosition", stopIndex)
                .findFirst();
        bookmarksRealm.beginTransaction();
        if (bookmark == null) {
            Bookmark newBookmark = bookmarksRealm.createObject(Bookmark.class);
            newBookmark.setBookName(bookName);
            // Only the range start is stored, so toggling again with the same range finds and
            // removes this bookmark.
            newBookmark.setTextPosition(startIndex);
            newBookmark.setSnippet(snippet);
            newBookmark.setDate(new Date());
            bookmarksRealm.copyToRealm(newBookmark);
        } else {
            bookmark.deleteFromRealm();
        }
        bookmarksRealm.commitTransaction();
    }
    public List<Bookmark> getAllBookmarks(String bookName) {
        return bookmarksRealm.where(Bookmark.class)
                .equalTo("bookName", bookName)
                .findAll();
    }
    /**
     * The bookmark must belong to the bookmarks Realm, because deletion happens inside that
     * Realm's transaction.
     */
    public void removeBookmark(Bookmark bookmark) {
        bookmarksRealm.beginTransaction();
        bookmark.deleteFromRealm();
        bookmarksRealm.commitTransaction();
    }
}
