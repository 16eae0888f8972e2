/*
 * Keeps a local SQLite index of files in one common table that holds name, size and local and
 * remote locations. queueInsert queues new rows and writes them in one transaction once 200 are
 * queued or flushIfPending is called, so they stay invisible to the queries until then. The query
 * methods return open cursors that the caller must close, while countCommon and getSizeById read
 * and close their own.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FileCacheDatabase extends SQLiteOpenHelper {

    /**
     * queueInsert writes the queue once it reaches this size.
     */
    private static final int MAX_BATCH_COUNT = 200;
    private SQLiteDatabase database;
    /**
     * Rows waiting for flushPending; guarded by the lock on this.
     */
    private ArrayList pendingValues;

    public FileCacheDatabase(final Context context, final String databaseName, final int version) {

        super(context, databaseName, null, version);

        pendingValues = new ArrayList();
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        final String createTblCommon =
                "CREATE TABLE IF NOT EXISTS common ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uid TEXT, "
                    + "local_url TEXT, "
                    + "remote_url TEXT, "
                    + "name TEXT NOT NULL, "
                    + "size INTEGER NOT NULL"
                + ");";
        db.execSQL(createTblCommon);
        db.execSQL("CREATE INDEX IF NOT EXISTS uid_index ON common (uid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS local_url_index ON common (local_url);");
        db.execSQL("CREATE INDEX IF NOT EXISTS remote_url_index ON common (remote_url);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

    }

    /**
     * Inserts all queued rows in one transaction; callers hold the lock on this. If an insert
     * throws, the queue is kept and the transaction rolls back.
     */
    private void flushPending() {

        database.beginTransaction();

        try {
            for (final ContentValues value : (ArrayList<ContentValues>) pendingValues) {
                database.insert("common", null, value);
            }
            pendingValues.clear();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }


    public int countCommon() {
        int count = 0;

        final Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM common", null);
        // COUNT always yields one row, so 0 is kept only if the cursor is empty.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    public Cursor queryRemoteUrlById(final long id) {

        return database.rawQuery(
                "SELECT remote_url FROM common WHERE id=?",
                new String[] {
                        String.valueOf(id)
                });
    }

    public Cursor querySizeByRemoteUrl(final String remoteUrl) {

        return database.rawQuery(
                "SELECT size FROM common WHERE remote_url=?",
                new String[] {
                        remoteUrl
                });
    }

    /**
     * Example: the 200th queued row triggers one write of all 200 rows and empties the queue.
     */
    public void queueInsert(final ContentValues values) {

        synchronized (this) {
            pendingValues.add(values);
            if (pendingValues.size() >= MAX_BATCH_COUNT) {
                flushPending();
            }
        }
    }

    /**
     * Returns 0 when no row has the id, the same value as a stored size of 0.
     */
    public long getSizeById(final long id) {

        long size = 0;
        final Cursor cursor = database.rawQuery(
                "SELECT size FROM common WHERE id=?",
                new String[] {
                        String.valueOf(id)
                });

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                size = cursor.getLong(0);
            }
            cursor.close();
        }

        return size;
    }

    /**
     * Matches any remote_url containing filter anywhere. A % or _ inside filter acts as a LIKE
     * wildcard, so abc_d also matches abcxd.
     */
    public Cursor searchByRemoteUrl(final String filter) {

        return database.rawQuery(
                "SELECT name, size FROM common WHERE remote_url LIKE ?",
                new String[] {
                        "%" + filter + "%"
                });
    }

    /**
     * Writes leftover rows below the batch size, under the same lock as queueInsert.
     */
    public void flushIfPending() {

        synchronized (this) {
            if (!pendingValues.isEmpty()) {
                flushPending();
            }
        }
    }

    public Cursor queryAllIds() {

        return database.rawQuery("SELECT id FROM common", null);
    }

    /**
     * The cursor's columns come in the order id, name, remote_url, size.
     */
    public Cursor queryAllSummaries() {

        return database.rawQuery("SELECT id,name,remote_url,size FROM common", null);
    }
}
