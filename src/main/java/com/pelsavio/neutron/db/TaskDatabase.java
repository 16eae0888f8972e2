/*
 * Stores transfer tasks in SQLite: one neutron_task row per task with its type, info string and
 * state, plus an upload_task or download_task row holding the file size and modification time
 * checked on resume. One shared instance is opened through getInstance; writes synchronize on it,
 * reads don't. Detail rows reference neutron_task with cascading deletes, so foreign keys are
 * switched on when the instance is created. Methods that return a cursor leave closing it to the
 * caller.
 */
package com.pelsavio.neutron.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.neutron.scheduler.TaskState;
import com.pelsavio.neutron.scheduler.TaskType;

public class TaskDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance; close clears it so the next getInstance opens a new helper.
     */
    private static TaskDatabase instance;

    private TaskDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The first call fixes the database name; later calls return the same instance and ignore
     * their arguments.
     */
    public synchronized static TaskDatabase getInstance(Context context, String name) {
        if (instance == null) {
            instance = new TaskDatabase(context.getApplicationContext(), name, null, 1);
            // SQLite applies foreign keys per connection, so they are enabled on this helper's
            // connection; without it the cascading deletes would not run.
            instance.getWritableDatabase().execSQL("PRAGMA foreign_keys = ON;");
        }
        return instance;
    }

    public int getMaxTaskId() {
        SQLiteDatabase db = getReadableDatabase();
        // MAX over an empty table is NULL, which getInt reads as 0, so max is 0 when there are no
        // tasks.
        Cursor cursor = db.rawQuery("SELECT MAX(task_id) FROM neutron_task", null);

        int max = 0;
        if (cursor.moveToFirst()) {
            max = cursor.getInt(0);
        }

        cursor.close();
        return max;
    }

    /**
     * @return cursor over the task record with the given task_id
     */
    public Cursor getTask(int taskId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM neutron_task" +
                " WHERE task_id=" + taskId;
        return db.rawQuery(sql, null);
    }

    /**
     * @return cursor of all the records with the specified task_type
     */
    public Cursor getTasksByType(TaskType type) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT * FROM neutron_task WHERE task_type=?",
                new String[] {type.name()});
    }

    /**
     * True only when exactly one row changed, that is, when the task exists.
     */
    public boolean updateTaskState(int taskId, TaskState state) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("task_id", taskId);
            values.put("task_state", state.name());

            SQLiteDatabase db = getWritableDatabase();
            return db.update("neutron_task", values, "task_id=" + taskId, null) == 1;
        }
    }

    /**
     * task_state is left to its Waiting default; returns false when taskId already exists, since
     * it is the primary key.
     */
    public boolean insertTask(int taskId, TaskType type, String info) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("task_id", taskId);
            values.put("task_type", type.name());
            values.put("task_info", info);

            SQLiteDatabase db = getWritableDatabase();
            return db.insert("neutron_task", null, values) != -1;
        }
    }

    /**
     * Needs a neutron_task row for taskId under the foreign key and returns false when a detail
     * row for it already exists, which UploadFileRequest uses to tell a resumed task from a new
     * one. Any type other than UPLOAD goes to download_task.
     */
    public boolean insertTaskDetail(int taskId, com.pelsavio.neutron.task.TaskType type, long fileSize, long modifiedTime) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("task_id", taskId);
            values.put("size", fileSize);
            values.put("modified_time", modifiedTime);

            SQLiteDatabase db = getWritableDatabase();
            return db.insert(type == com.pelsavio.neutron.task.TaskType.UPLOAD ? "upload_task" : "download_task", null, values) != -1;
        }
    }

    public boolean deleteTask(int taskId) {
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            // The task's detail row goes with it through ON DELETE CASCADE while foreign keys are
            // on.
            return db.delete("neutron_task", "task_id=" + taskId, null) == 1;
        }
    }

    public boolean matchesTaskDetail(int taskId, com.pelsavio.neutron.task.TaskType type, long fileSize, long modifiedTime) {
        // true if a detail record with the same size and modification time exists
        String sql = "SELECT 1 FROM " + (type == com.pelsavio.neutron.task.TaskType.UPLOAD ? "upload_task" : "download_task") +
                " WHERE task_id=" + taskId +
                " AND size=" + fileSize +
                " AND modified_time=" + modifiedTime;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // task_id is the primary key, so the count is 0 or 1.
        boolean ok = cursor.getCount() == 1;
        cursor.close();

        return ok;
    }

    public boolean hasTask(int taskId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT 1 FROM neutron_task WHERE task_id=" + taskId;
        Cursor cursor = db.rawQuery(sql, null);

        boolean ret;
        if (cursor.getCount() == 1) {
            ret = true;
        } else {
            ret = false;
        }

        cursor.close();
        return ret;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the instance lets getInstance reopen the database after close.
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // task_state defaults to the Waiting state's name, so new tasks start waiting.
        db.execSQL("CREATE TABLE IF NOT EXISTS neutron_task" +
                " (task_id INTEGER PRIMARY KEY NOT NULL, task_type TEXT NOT NULL, " +
                "task_info TEXT NOT NULL, task_state TEXT NOT NULL DEFAULT '" + TaskState.Waiting.name() + "');");
        // Serves getTasksByType's lookup by task_type.
        db.execSQL("CREATE INDEX task_type_index ON neutron_task (task_type);");

        db.execSQL("PRAGMA foreign_keys = ON;");

        // One detail row per task; matchesTaskDetail compares its size and modified_time on
        // resume.
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_task (task_id" +
                " INTEGER PRIMARY KEY NOT NULL, size INT NOT NULL, modified_time INT DEFAULT 0, FOREIGN KEY(" +
                "task_id) REFERENCES neutron_task(task_id) ON UPDATE CASCADE ON DELETE CASCADE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_task (task_id" +
                " INTEGER PRIMARY KEY NOT NULL, size INT NOT NULL, modified_time INT DEFAULT 0, FOREIGN KEY(" +
                "task_id) REFERENCES neutron_task(task_id) ON UPDATE CASCADE ON DELETE CASCADE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
