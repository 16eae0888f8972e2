/*
 * Records tasks in mbr_task.db, one row per task with its category, operation, file ids, size and
 * result. openDatabase must run before the query, update, delete and queue methods, because
 * database stays null until it does. queueInsert queues new tasks and writes them in one
 * transaction once 200 are queued or flushIfPending is called, while the update and delete methods
 * act at once. result starts at -1, which queryUnfinishedTasksByCategory treats as unfinished.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import com.lanvovex.privatebackup.b.DataType;

public class TaskDatabase extends SQLiteOpenHelper {

    private static final int MAX_BATCH_COUNT = 200;

    private SQLiteDatabase database;
    private List pendingValues;

    public TaskDatabase(final Context context) {
        // The file name and version are fixed, so every instance opens the same database.
        super(context, "mbr_task.db", null, 1);

        pendingValues = new ArrayList();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // neutron_task_id and result default to -1 when an insert leaves them out.
        final String createTaskTable =
                "CREATE TABLE IF NOT EXISTS task ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "category TEXT NOT NULL, "
                    + "operation TEXT NOT NULL, "
                    + "local_file_id TEXT, "
                    + "server_file_id TEXT, "
                    + "size INTEGER, "
                    + "data_id INTEGER, "
                    + "neutron_task_id INTEGER DEFAULT -1, "
                    + "result INTEGER NOT NULL DEFAULT -1, "
                    + "error_code INTEGER"
                + ");";
        db.execSQL(createTaskTable);
        db.execSQL("CREATE INDEX IF NOT EXISTS category_index ON task (category);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

    }

    /**
     * Inserts all queued rows in one transaction and clears the queue after marking success;
     * callers hold the lock on this.
     */
    private void flushPending() {

        final SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        try {
            for (final ContentValues value : (List<ContentValues>) pendingValues) {
                this.database.insert("task", null, value);
            }
            database.setTransactionSuccessful();
            pendingValues.clear();
        } finally {
            database.endTransaction();
        }
    }

    public Cursor queryTaskById(final long taskId) {

        return database.rawQuery(
                "SELECT * from task WHERE id=?",
                new String[] {
                    String.valueOf(taskId)
                });
    }

    /**
     * Matches category against dataType.name(), so stored categories must use the enum constant
     * names; error_code is compared as text.
     */
    public Cursor queryTasksByCategoryAndErrorCode(
            final DataType dataType, final int errorCode) {

        return database.rawQuery(
                "SELECT * from task WHERE category=? AND error_code=?",
                new String[] {
                        dataType.name(), Integer.toString(errorCode)
                });
    }

    public Cursor querySizeByServerFileId(final String serverFileId) {

        return database.rawQuery(
                "SELECT size from task WHERE server_file_id=?",
                new String[] {
                        serverFileId
                });
    }

    /**
     * Must be called before any other method that uses database.
     */
    public void openDatabase() {
        database = getWritableDatabase();
    }

    public void queueInsert(final ContentValues value) {

        synchronized (this) {
            pendingValues.add(value);
            if (pendingValues.size() >= MAX_BATCH_COUNT) {
                flushPending();
            }
        }
    }

    public void deleteByCategory(final DataType dataType) {

        database.delete("task", "category=?",
                new String[] {
                        dataType.name()
                });
    }

    /**
     * Returns true only if exactly one row changed, so an unknown id gives false.
     */
    public boolean updateNeutronTaskId(final long taskId, final int neutronTaskId) {

        final ContentValues cv = new ContentValues(1);
        cv.put("neutron_task_id", neutronTaskId);

        return 1 == database.update("task", cv, "id=?",
                new String[] {
                    String.valueOf(taskId)
                });
    }

    /**
     * Returns false without writing when the database is closed; otherwise returns true only if
     * exactly one row changed.
     */
    public boolean updateTask(final long taskId, final ContentValues cv) {
        if (database.isOpen()) {
            return 1 == database.update("task", cv, "id=?",
                    new String[] {
                            String.valueOf(taskId)
                    });
        }
        return false;
    }

    /**
     * -1 is the result default, so this finds tasks of the category whose result was never set.
     */
    public Cursor queryUnfinishedTasksByCategory(final DataType dataType) {

        return database.rawQuery(
                "SELECT * from task WHERE category=? AND result=?",
                new String[] {
                        dataType.name(), "-1"
                });
    }

    /**
     * Removes every task of every category.
     */
    public void deleteAll() {

        database.delete("task", null, null);
    }

    public void flushIfPending() {

        synchronized (this) {
            if (!pendingValues.isEmpty()) {
                flushPending();
            }
        }
    }

    public Cursor queryCategories() {

        // Lists each stored category once.
        return database.rawQuery("SELECT distinct(category) from task", null);
    }

    public Cursor queryErrorCodes() {

        // Null error codes are left out, so tasks without an error code add nothing here.
        return database.rawQuery(
                "SELECT distinct(error_code) from task WHERE error_code is not null", null);
    }
}
