/*
 * Static helpers for querying Android's MediaStore through a ContentResolver: counting matching
 * rows, returning a cursor for the caller to walk, and reading single columns from its current
 * row. A null context, a null cursor from the provider or an SQLiteException yields 0 or null
 * instead of an exception.
 */
package com.pelsavio.neutron.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.pelsavio.neutron.util.Log2;

public class MediaQueries {

    private static final String TAG = "MediaProvider";

    public static int countMedia(Context context, Uri mediaUri, String whereClause, String[] args) {
        int result = 0;

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;

            try {
                // Only _ID is projected, since just the row count is needed.
                cursor = resolver.query(mediaUri, new String[]{BaseColumns._ID}, whereClause, args, null);

                if (cursor != null) {
                    // A null or empty cursor leaves the count at 0; the finally block closes the
                    // cursor in every case.
                    if (cursor.moveToFirst()) {
                        result = cursor.getCount();
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * The returned cursor belongs to the caller, who must close it; it is null on a null context,
     * a null provider result or an SQLiteException.
     */
    public static Cursor queryMedia(Context context, Uri mediaUri, String[] columns, String whereClause, String[] args, String orderBy) {
        Cursor cursor = null;

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();

            try {
                cursor = resolver.query(mediaUri, columns, whereClause, args, orderBy);

                if (cursor == null) { // according to android doc, query: "This method can return null"
                    Log2.debug(TAG, "cursor is null, maybe sdcard is not working.");
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return cursor;
    }

    /**
     * These getters read the cursor's current row and need their column in the query's projection.
     */
    public static long getMediaId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
    }

    public static String getMediaPath(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
    }

    public static long getDateAdded(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
    }

    public static long getDateModified(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
    }

    public static long getMediaSize(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
    }
}
