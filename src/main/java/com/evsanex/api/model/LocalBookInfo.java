package com.evsanex.api.model;

import android.database.Cursor;

import com.evsanex.user.UserBooksDb;
import com.evsanex.user.UserBooksDbHelper;

/**
 * One row of the local purchases table (UserBooksDb): the book, its Google Play SKU and how far the
 * purchase has got.
 */
public class LocalBookInfo {
	private int bookId;
	private String skuId;
	private int status;

	/**
	 * Reads the current row; the cursor must hold the id, skuId and status columns.
	 */
	public static LocalBookInfo fromCursor(Cursor cursor) {
		LocalBookInfo info = new LocalBookInfo();
		info.bookId = cursor.getInt(cursor.getColumnIndex(UserBooksDbHelper.ID));
		info.skuId = cursor.getString(cursor.getColumnIndex(UserBooksDbHelper.SKU_ID));
		info.status = cursor.getInt(cursor.getColumnIndex(UserBooksDbHelper.STATUS));
		return info;
	}

	public int getBookId() {
		return bookId;
	}

	public String getSkuId() {
		return skuId;
	}

	/**
	 * True once Google Play has confirmed the purchase, also after it has been recorded on the
	 * server.
	 */
	public boolean isPurchasedOnGoogle() {
		return status >= UserBooksDb.STATUS_PURCHASED_ON_GOOGLE;
	}

	public boolean isStoredOnServer() {
		return status == UserBooksDb.STATUS_PURCHASED_ON_SERVER;
	}
}
