package com.pelsavio.neutron.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Persistent map from the MD5 of an uploaded file's content to the name it was uploaded under, so
 * identical content is sent only once.
 */
public class CameraRollDb {
    private final SQLiteDatabase db;

    private CameraRollDb(SQLiteDatabase db) {
        this.db = db;
    }

    public static CameraRollDb open(Context context, String fileName) {
        SQLiteDatabase db = context.openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS camera_roll (md5 TEXT PRIMARY KEY NOT NULL, upload_name TEXT);");
        return new CameraRollDb(db);
    }

    public void add(String md5, String uploadName) {
        db.execSQL("INSERT OR REPLACE INTO camera_roll (md5, upload_name) VALUES (?, ?);", new Object[] {md5, uploadName});
    }

    public boolean contains(String md5) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM camera_roll WHERE md5=?", new String[] {md5});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    public void close() {
        db.close();
    }
}
