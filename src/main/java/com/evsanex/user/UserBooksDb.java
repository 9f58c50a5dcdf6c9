/*
 * Keeps the local purchase state of each book in the SQLite table "books". A row is inserted with
 * status 0 when a purchase starts, and set to status 1 once the store purchase succeeds. It is
 * deleted when the transaction is dropped. Queries turn rows into LocalBookInfo objects, whose
 * flags answer the purchased-on-Google and stored-on-server checks.
 */
package com.evsanex.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;

import java.util.ArrayList;
import java.util.List;

public class UserBooksDb {

    public static final int STATUS_STARTED_PURCHASING = 0;
    public static final int STATUS_PURCHASED_ON_GOOGLE = 1;
    public static final int STATUS_PURCHASED_ON_SERVER = 2;

    private final Context context;
    /**
     * A writable database is opened once in the constructor and used by every method.
     */
    private SQLiteDatabase db;

    public UserBooksDb(Context context) {
        this.context = context;
        db = new UserBooksDbHelper(context).getWritableDatabase();
    }

    public void storeBookStartedPurchase(FullBookInfo book, PurchaseItem item) {
        ContentValues cv = new ContentValues();
        cv.put("id", book.getId());
        cv.put("author", book.getAuthor());
        cv.put("title", book.getTitle());
        cv.put("skuId", item.getSkuId());
        cv.put("status", STATUS_STARTED_PURCHASING);
        // SQLiteDatabase.insert returns -1 instead of throwing on failure, and that value is not
        // checked.
        db.insert("books", null, cv);
    }

    public void storeBookPurchasedOnGoogle(int bookId) {
        ContentValues cv = new ContentValues();
        cv.put("status", STATUS_PURCHASED_ON_GOOGLE);
        // Only the status column changes; if no row has this id, nothing is updated.
        db.update("books", cv, "id=" + bookId, null);
    }

    public void removeBookTransaction(int bookId) {
        db.delete("books", "id=?", new String[]{String.valueOf(bookId)});
    }

    public boolean isPurchasedOnGoogle(int bookId) {
        LocalBookInfo book = selectBook(bookId);
        // A book with no row counts as not purchased.
        return book != null ? book.isPurchasedOnGoogle() : false;
    }

    public boolean isPurchasedOnServer(int bookId) {
        LocalBookInfo book = selectBook(bookId);
        return book != null ? book.isStoredOnServer() : false;
    }

    /**
     * Only the first matching row is read; returns null when no row matches.
     */
    private LocalBookInfo selectBook(int bookId) {
        Cursor cursor = db.query("books", new String[]{"id", "author", "skuId", "status", "title"}, "id = ?",
                new String[]{String.valueOf(bookId)}, null, null,
                null,
                null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            LocalBookInfo book = LocalBookInfo.fromCursor(cursor);
            cursor.close();
            return book;
        }
        return null;
    }

    /**
     * Returns every row in the order the query yields; an empty table gives an empty list, never
     * null.
     */
    public List<LocalBookInfo> fetchBooks() {
        List<LocalBookInfo> bookList = new ArrayList<>();
        Cursor cursor = db.query("books", new String[]{"id", "author", "skuId", "status", "title"}, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                LocalBookInfo book = LocalBookInfo.fromCursor(cursor);
                bookList.add(book);
            }
            cursor.close();
        }
        return bookList;
    }
}
