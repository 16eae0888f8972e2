/*
 * Keeps backed-up text messages in a local SQLite table, each row carrying a hash that
 * existsByHash and findIdByHash use to spot messages already stored. queueInsert collects rows and
 * writes them in one transaction once 200 are queued or flushIfPending is called.
 * buildSmsInsertOperation turns a stored row back into an insert for SmsHelper.SMS_URI, so
 * messages can be restored through a content provider batch.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import com.lanvovex.privatebackup.provider.SmsHelper;

public class SmsDatabase extends SQLiteOpenHelper {

    private static final int MAX_BATCH_COUNT = 200;
    private SQLiteDatabase database;
    /**
     * Rows waiting for flushPending; guarded by the lock on this.
     */
    private ArrayList pendingValues;

    public SmsDatabase(final Context context, final String databaseName, final int version) {

        super(context, databaseName, null, version);

        pendingValues = new ArrayList();
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        final String createTblCommon =
                "CREATE TABLE IF NOT EXISTS common ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "date INTEGER, "
                    + "address TEXT, "
                    + "body TEXT, "
                    + "type INTEGER, "
                    + "hash TEXT NOT NULL"
                + ");";
        db.execSQL(createTblCommon);
        // Backs the lookups of existsByHash and findIdByHash.
        db.execSQL("CREATE INDEX IF NOT EXISTS hash_index ON common (hash);");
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

    public int countMessages() {
        int count = 0;

        final Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM common", null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Reads date, address, body and type for one id and builds an insert marked as read and seen.
     * If no row has the id, the operation carries no values.
     */
    public ContentProviderOperation buildSmsInsertOperation(final long id) {

        final Cursor cursor = database.rawQuery(
                "SELECT date,address,body,type FROM common WHERE id=?",
                new String[] {
                    String.valueOf(id)
                });

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SmsHelper.SMS_URI);

        if (cursor.moveToFirst()) {
            // The stored value is scaled by 1000 before it is put in date; for example, 5 becomes
            // 5000.
            builder.withValue("date", cursor.getLong(0) * 1000);
            builder.withValue("address", cursor.getString(1));
            builder.withValue("body", cursor.getString(2));
            builder.withValue("type", cursor.getInt(3));
            builder.withValue("read", 1);
            builder.withValue("seen", 1);
        }
        // Lets the provider yield between operations when this runs inside a large batch.
        builder.withYieldAllowed(true);
        cursor.close();

        return builder.build();
    }

    /**
     * Example: the 200th queued row triggers one transaction writing all 200 rows and empties the
     * queue.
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
     * Returns true if any stored row has the hash; queued rows not yet flushed are not seen.
     */
    public boolean existsByHash(final String hash) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM common WHERE hash=?",
                new String[] {
                        hash
                });

        final boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * Returns the first matching id, or -1. With duplicate hashes the query has no ORDER BY, so
     * which id comes back is not fixed.
     */
    public long findIdByHash(final String hash) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM common WHERE hash=?",
                new String[] {
                        hash
                });

        final long id = (cursor.moveToFirst()) ? cursor.getLong(0) : -1;
        cursor.close();

        return id;
    }

    /**
     * Writes leftover rows below the batch size, under the same lock as queueInsert.
     */
    public void flushIfPending() {

        synchronized (this) {
            if (pendingValues.size() > 0) {
                flushPending();
            }
        }
    }

    public Cursor queryAllIds() {

        return database.rawQuery("SELECT id FROM common", null);
    }

}
