/*
 * Runs simple queries against a caller-given content URI, reading its _data path and _size
 * columns. Each method returns null when the context or uri is null or the query throws
 * SQLiteException; the caller closes any cursor returned.
 */
package com.lanvovex.privatebackup.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class FileQuery {
	public static Cursor queryFileData(Context context, Uri uri) {
		Cursor cursor = null;
		
		if (context != null && uri != null) {
			ContentResolver resolver = context.getContentResolver();
			try {
				// Rows without a path are left out and the rest are ordered by path.
				cursor = resolver.query(uri, new String[] { "_data", "_size" },
						"_data" + " is not null", null, "_data");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}

	public static Cursor queryFilesContaining(Context context, Uri uri, String pathContains) {
		Cursor cursor = null;

		if (context != null && uri != null) {
			ContentResolver resolver = context.getContentResolver();
			try {
				// The argument is wrapped as %text%, so a row matches if its path contains the
				// text anywhere; a % or _ inside the text acts as a LIKE wildcard.
				cursor = resolver.query(uri, new String[] { "title", "_size",
						"_data" }, "_data" + " LIKE ?",
						new String[] { "%" + pathContains + "%" }, null);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}
	
	public static Cursor queryFilesEndingWith(Context context, Uri uri, String suffix) {
		Cursor cursor = null;

		if (context != null && uri != null) {
			ContentResolver resolver = context.getContentResolver();
			try {
				// Only a leading % is added, so the path must end with the suffix: .jpg matches
				// /x/a.jpg. Only sizes are returned.
				cursor = resolver.query(uri, new String[] { "_size" }, "_data"
						+ " LIKE ?", new String[] { "%" + suffix }, null);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}
}
