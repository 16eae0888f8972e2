/*
 * Keeps a private SQLite file with one table whose primary key is camera_id. Callers open it, then
 * call add and contains any number of times, then close it. After close the connection is gone, so
 * every later call goes through a closed database.
 */
package com.pelsavio.neutron.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Persistent set of the media ids (id followed by date_added) the camera uploader has handled.
 */
public class UploadCacheDb {
    private final SQLiteDatabase db;

    private UploadCacheDb(SQLiteDatabase db) {
        this.db = db;
    }

    public static UploadCacheDb open(Context context, String fileName) {
        SQLiteDatabase db = context.openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
        // Runs on every open, so the table is created only the first time and rows from earlier
        // runs are kept.
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_cache (camera_id TEXT PRIMARY KEY NOT NULL);");
        return new UploadCacheDb(db);
    }

    public void add(String cameraId) {
        // INSERT OR IGNORE makes a repeated id a no-op: the first row stays and no constraint
        // error is thrown.
        db.execSQL("INSERT OR IGNORE INTO upload_cache (camera_id) VALUES (?);", new Object[] {cameraId});
    }

    public boolean contains(String cameraId) {
        // Only the number of rows matters here, and the primary key allows at most one.
        Cursor cursor = db.rawQuery("SELECT 1 FROM upload_cache WHERE camera_id=?", new String[] {cameraId});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    public void close() {
        db.close();
    }
}
