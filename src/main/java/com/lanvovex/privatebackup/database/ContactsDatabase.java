/*
 * Keeps a local SQLite copy of contacts in three tables: raw contacts with their account and
 * source version, their typed data rows keyed by raw contact id, and a common table of flattened
 * contact fields that also holds the full record as JSON text. Inserts for all three go into
 * per-table queues through addToBatch. A queue is written in one transaction once it holds 200
 * rows, or when flushIfPending or flushAll is called, so queued rows stay invisible to the lookup
 * methods until then. The find, query and count methods read stored rows directly, while
 * insertRawContact and the update methods write at once without the queue.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsDatabase extends SQLiteOpenHelper {

    /**
     * Projection for findRawContactIds, which reads the id at column 0.
     */
    private static final String[] idColumns = new String[] {
            "id"
    };

    /**
     * Projection for queryDataByRawContactId: column 0 is mimetype and column n is data n, so
     * data3 is read at column 3.
     */
    private static final String[] dataColumns = new String[] {
            "mimetype",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9",
            "data10"
    };

    /**
     * addToBatch writes a queue as soon as it reaches this size, so a queue holds at most 199 rows
     * after addToBatch returns.
     */
    private static final int MAX_BATCH_COUNT = 200;
    private SQLiteDatabase database;
    /**
     * Three lists of ContentValues: index 0 feeds android_raw_contact, 1 feeds android_data and 2
     * feeds common. All access to them is guarded by the lock on this.
     */
    private ArrayList pendingBatches;

    public ContactsDatabase(final Context context, final String databaseName, final int version) {

        super(context, databaseName, null, version);

        pendingBatches = new ArrayList(3);
        // One list per table index; any index outside 0 to 2 makes get throw in addToBatch and
        // flushIfPending.
        for (int i = 0; i < 3; i++) {
            pendingBatches.add(new ArrayList());
        }
        // Opening the writable database here runs onCreate for a new file, so every method can use
        // database without a separate open call.
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        final String createTblCommon =
                "CREATE TABLE IF NOT EXISTS common ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uid INTEGER, "
                    + "name TEXT, "
                    + "mobile TEXT, "
                    + "tel_home TEXT, "
                    + "tel_work TEXT, "
                    + "email TEXT, "
                    + "raw_data TEXT NOT NULL, "
                    + "hash TEXT NOT NULL"
                + ");";
        db.execSQL(createTblCommon);
        // Backs the hash lookups of queryCommonIdsByHash.
        db.execSQL("CREATE INDEX IF NOT EXISTS hash_index ON common (hash);");

        final String createTblAndroidContact =
                "CREATE TABLE IF NOT EXISTS android_raw_contact ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "account_name TEXT, "
                    + "account_type TEXT, "
                    + "source_id INTEGER, "
                    + "version INTEGER"
                + ");";
        db.execSQL(createTblAndroidContact);
        db.execSQL("CREATE INDEX IF NOT EXISTS name_index ON android_raw_contact (name);");
        // name_index and account_index match the name and account filters of findRawContactIds.
        db.execSQL("CREATE INDEX IF NOT EXISTS account_index ON android_raw_contact (account_name,account_type);");

        final String createTblAndroidData =
                "CREATE TABLE IF NOT EXISTS android_data ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "raw_contact_id INTEGER NOT NULL, "
                    + "mimetype TEXT NOT NULL, "
                    + "hash TEXT, "
                    + "data1 TEXT NOT NULL, "
                    + "data2 TEXT, "
                    + "data3 TEXT, "
                    + "data4 TEXT, "
                    + "data5 TEXT, "
                    + "data6 TEXT, "
                    + "data7 TEXT, "
                    + "data8 TEXT, "
                    + "data9 TEXT, "
                    + "data10 TEXT"
                + ");";
        db.execSQL(createTblAndroidData);
        db.execSQL("CREATE INDEX IF NOT EXISTS id_index ON android_data (raw_contact_id);");
        // Matches the mimetype and data1 filters of findDataIdByMimeAndValue and
        // queryRawContactIdsByMimeAndValue.
        db.execSQL("CREATE INDEX IF NOT EXISTS data1_index ON android_data (mimetype, data1);");
        db.execSQL("CREATE INDEX IF NOT EXISTS data_hash_index ON android_data (hash);");
    }

    /**
     * No migration runs here, so raising the version leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

    }

    /**
     * Inserts every queued row for one table index inside a single transaction; callers hold the
     * lock on this. If an insert throws, the list is not cleared and endTransaction rolls back, so
     * the rows stay queued.
     */
    private void writeBatch(final int idx) {

        database.beginTransaction();

        // Index 0 maps to android_raw_contact, 1 to android_data and any other value to common.
        final String tableName = idx == 0 ? "android_raw_contact" : (idx == 1 ? "android_data" : "common");

        try {
            final ArrayList pendingValues = (ArrayList) pendingBatches.get(idx);
            for (final ContentValues values : (ArrayList<ContentValues>) pendingValues) {
                database.insert(tableName, null, values);
            }
            pendingValues.clear();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the id of a data row with this contact and hash, or -1 if there is none. With
     * several matches the query has no ORDER BY, so which id comes back is not fixed.
     */
    public long findDataIdByHash(final long rawContactId, final String hash) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM android_data"
                + " WHERE raw_contact_id=? AND hash=?",
                new String[] {
                        String.valueOf(rawContactId),
                        hash
                });

        long dataId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();

        return dataId;
    }

    /**
     * Like findDataIdByHash but matches on mimetype and data1. ORDER BY id makes the lowest
     * matching id the result, and the result is -1 when nothing matches.
     */
    public long findDataIdByMimeAndValue(final long rawContactId,
                                         final String mimeType,
                                         final String value) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM android_data"
                + " WHERE raw_contact_id=? AND mimetype=? AND data1=?"
                + " ORDER BY id",
                new String[] {
                        String.valueOf(rawContactId),
                        mimeType,
                        value
                });

        long dataId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();

        return dataId;
    }

    /**
     * Writes at once, bypassing the queue, and returns the new row id, or -1 as
     * SQLiteDatabase.insert does on failure.
     */
    public long insertRawContact(final ContentValues values) {

        return database.insert("android_raw_contact", null, values);
    }

    /**
     * The caller owns and must close the returned cursor; its columns follow dataColumns.
     */
    public Cursor queryDataByRawContactId(final long rawContactId) {

        return database.query(
                "android_data", dataColumns, "raw_contact_id=?",
                new String[] {
                        String.valueOf(rawContactId)
                }, null, null, null);
    }

    /**
     * Returns one raw_contact_id per matching data row, so an id repeats when a contact has
     * several rows with this hash. The caller closes the cursor.
     */
    public Cursor queryRawContactIdsByHash(final String hash) {

        return database.rawQuery(
                "SELECT raw_contact_id FROM android_data"
                        + " WHERE hash=?",
                new String[] {
                        hash
                });
    }

    public Cursor queryRawContactIdsByMimeAndValue(final String mimeType, final String value) {

        return database.rawQuery(
                "SELECT raw_contact_id FROM android_data"
                        + " WHERE mimetype=? AND data1=?",
                new String[] {
                        mimeType,
                        value
                });
    }

    /**
     * Builds one of four filters. A null name is matched with is null, because name=? never
     * matches NULL. A null accountName drops the account filter, so contacts of any account match
     * and accountType is ignored. Example: name null with accountName set gives name is null AND
     * account_name=? AND account_type=?.
     */
    public ArrayList findRawContactIds(final String name, final String accountName,
                                       final String accountType) {

        Cursor cursor;
        if (accountName == null) {
            if (name == null) {
                cursor = database.query(
                        "android_raw_contact", idColumns, "name is null", null, null, null, null);
            } else {
                cursor = database.query(
                        "android_raw_contact", idColumns, "name=?", new String[] {
                                name
                        }, null, null, null);
            }
        } else if (name == null) {
            cursor = database.query(
                    "android_raw_contact", idColumns,
                    "name is null AND account_name=? AND account_type=?", new String[] {
                            accountName, accountType
                    }, null, null, null);
        } else {
            cursor = database.query(
                    "android_raw_contact", idColumns,
                    "name=? AND account_name=? AND account_type=?", new String[] {
                            name,
                            accountName,
                            accountType
                    }, null, null, null);
        }

        // Collects the ids as Long values; the list is empty when nothing matches.
        final ArrayList ids = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();

        return ids;
    }

    /**
     * Flushes the three queues in order: raw contacts, then data, then common. Each flush takes
     * the lock on its own, so rows that another thread queues between steps may go into a later
     * write.
     */
    public void flushAll() {

        final int pendingBatchSize = pendingBatches.size();

        for (int i = 0; i < pendingBatchSize; i++) {
            this.flushIfPending(i);
        }
    }

    /**
     * Writes the queue for idx only if it holds rows. It uses the same lock as addToBatch, so a
     * queue is never written while another thread adds to it.
     */
    public void flushIfPending(final int idx) {

        synchronized (this) {
            if (((ArrayList) pendingBatches.get(idx)).size() > 0) {
                writeBatch(idx);
            }
        }
    }

    /**
     * Changes the row only when both id and source_id match; otherwise nothing is written.
     */
    public void updateRawContactVersion(final long contactId, final long deviceId,
                                        final int version) {

        final ContentValues values = new ContentValues(1);
        values.put("version", version);

        database.update("android_raw_contact", values, "id=? AND source_id=?",
                new String[] {
                        String.valueOf(contactId),
                        String.valueOf(deviceId)
                });
    }

    /**
     * Only the columns present in values are changed.
     */
    public void updateData(final long dataId, final ContentValues values) {

        database.update("android_data", values, "id=?",
                new String[] {
                        String.valueOf(dataId)
                });
    }

    /**
     * Queues a row for the table at idx and writes that table's queue when it reaches
     * MAX_BATCH_COUNT. Example: the 200th add to index 1 inserts all 200 rows into android_data in
     * one transaction and empties the list.
     */
    public void addToBatch(final ContentValues values, final int idx) {

        synchronized (this) {
            final ArrayList pendingValues = (ArrayList) pendingBatches.get(idx);

            pendingValues.add(values);

            if (pendingValues.size() >= MAX_BATCH_COUNT) {
                writeBatch(idx);
            }
        }
    }

    /**
     * Returns true unless exactly one row has this name, source_id and version, so both no match
     * and duplicate matches count as outdated.
     */
    public boolean isRawContactOutdated(final long contactId, final String name,
                                        final int version) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM android_raw_contact"
                        + " WHERE name=? AND source_id=? AND version=?",
                new String[] {
                        name, String.valueOf(contactId), String.valueOf(version)
                });

        final boolean isOutdated = (cursor.getCount() != 1);
        cursor.close();

        return isOutdated;
    }

    /**
     * COUNT always yields one row, so the 0 fallback applies only if the cursor is empty.
     */
    public int countRawContacts() {

        final Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM android_raw_contact", null);

        final int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();

        return count;
    }

    public int countDataByRawContactId(final long rawContactId) {

        final Cursor cursor = database.rawQuery(
                "SELECT COUNT(id) FROM android_data WHERE raw_contact_id=?",
                new String[] {
                        String.valueOf(rawContactId)
                });

        final int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();

        return count;
    }

    /**
     * Returns some data row of this mimetype for the contact, or -1. No ORDER BY fixes which row
     * is chosen when there are several.
     */
    public long findDataIdByMimetype(final long rawContactId, final String mimeType) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM android_data"
                        + " WHERE raw_contact_id=? AND mimetype=?",
                new String[] {
                        String.valueOf(rawContactId),
                        mimeType
                });

        long dataId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();

        return dataId;
    }

    /**
     * Uses the same filter as isRawContactOutdated, but returns the id only when exactly one row
     * matches; it returns -1 for none or for several.
     */
    public long findRawContactId(final long deviceId, final String name, final int version) {

        final Cursor cursor = database.rawQuery(
                "SELECT id FROM android_raw_contact"
                        + " WHERE name=? AND source_id=? AND version=?",
                new String[] {
                        name,
                        String.valueOf(deviceId),
                        String.valueOf(version)
                });

        long contactId = ((cursor.getCount() != 1) || !cursor.moveToFirst()) ? -1
                : cursor.getLong(0);
        cursor.close();

        return contactId;
    }

    /**
     * Yields one id per common row with this hash; the caller closes the cursor.
     */
    public Cursor queryCommonIdsByHash(final String hash) {

        return database.rawQuery(
                "SELECT id FROM common WHERE hash=?",
                new String[] {
                        hash
                });
    }

    /**
     * Matches on uid, not id, so every common row sharing the uid is updated.
     */
    public void updateCommon(final long uid, final ContentValues values) {

        database.update("common", values, "uid=?",
                new String[] {
                        String.valueOf(uid)
                });
    }

    public Cursor queryAllRawContactIds() {

        return database.rawQuery("SELECT id FROM android_raw_contact", null);
    }

    /**
     * Column 0 is source_id and column 1 is version; the cursor is empty if no row has this id.
     */
    public Cursor queryRawContactSourceAndVersion(final long contactId) {

        return database.rawQuery(
                "SELECT source_id, version FROM android_raw_contact WHERE id=?",
                new String[] {
                        String.valueOf(contactId)
                });
    }

    public Cursor queryAllCommonIds() {

        return database.rawQuery("SELECT id FROM common", null);
    }

    public Cursor queryRawContactAccount(final long contactId) {

        return database.query("android_raw_contact",
                new String[]{"account_name", "account_type"}, "id=?",
                new String[]{String.valueOf(contactId)}, null, null, null);
    }

    /**
     * Parses the raw_data of one common row into a JSONObject. It returns null when no row has the
     * id or the text is not valid JSON; in the second case the parse error is printed.
     */
    public JSONObject readRawDataJson(final long commonId) {

        final Cursor cursor = database.query(
                "common", new String[] { "raw_data" }, "id=?",
                new String[] {
                        String.valueOf(commonId)
                }, null, null, null);

        JSONObject viewData = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    viewData = new JSONObject(cursor.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return viewData;
    }
}
