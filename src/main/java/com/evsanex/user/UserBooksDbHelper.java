/*
 * Creates the local SQLite database that stores a user's books in one table whose column names are
 * public constants for building queries; SQLiteOpenHelper runs onCreate when the database is first
 * opened and no file exists yet.
 */
package com.evsanex.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserBooksDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "userBooks";
    private static final int DB_VERSION = 1;

    public static final String BOOKS_TABLE = "books";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String SKU_ID = "skuId";
    public static final String AUTHOR = "author";
    public static final String STATUS = "status";

    private static final String BOOKS_TABLE_DROP = "DROP TABLE IF EXISTS " + BOOKS_TABLE + ";";
    /**
     * An insert without a title, SKU id or author fails; status may be null, and the INTEGER
     * PRIMARY KEY id is assigned by SQLite when it is not given.
     */
    private static final String BOOKS_TABLE_CREATE = "CREATE TABLE " + BOOKS_TABLE + "(" +
            ID + " INTEGER PRIMARY KEY," +
            TITLE + " TEXT NOT NULL," +
            SKU_ID + " TEXT NOT NULL," +
            AUTHOR + " TEXT NOT NULL," +
            STATUS + " INTEGER);";

    public UserBooksDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BOOKS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
