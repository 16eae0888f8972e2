/*
 * Restores call-log entries from a backup database file into the device call log in batches.
 * processFiles walks the unfinished tasks for this action type and keeps only Insert tasks. For
 * each one it builds a provider operation from the backed-up row and collects the task ids in step
 * with the operations. Every 50 operations, and once more after the loop for any remainder, it
 * applies the batch and passes the results to reportBatchResults. That method reports each task as
 * succeeded or failed. The backup database is opened at the start of processFiles and closed in
 * its finally block.
 */
package com.lanvovex.privatebackup.task2;

import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;

import com.lanvovex.privatebackup.database.CallLogDatabase;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.provider.CallLogHelper;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;

import java.util.ArrayList;
import java.util.Iterator;

public class BatchInsertTask extends RunAction {
    private CallLogDatabase callLogStore;

    public BatchInsertTask(Context context, String deviceType, DataType dataType, String source,
            NeutronBinder conn) {
        super(context, deviceType, dataType, source, conn);
    }

    /**
     * Relies on taskIds and results sharing one order, because each id was added together with its
     * operation; if results[3].uri is null, the fourth task in the batch is reported as failed (0,
     * 60), and the rest as succeeded (1, 0). A null results array, from a failed batch, fails
     * every task in the batch.
     */
    private void reportBatchResults(ArrayList taskIds, ContentProviderResult[] results) {
        if (results == null) {
            Iterator iter = taskIds.iterator();
            while (iter.hasNext()) {
                handleResult(((Long) iter.next()).longValue(), 0, 60);
            }
            return;
        }
        int ix = 0;
        Iterator iter2 = taskIds.iterator();
        while (iter2.hasNext()) {
            long taskId = ((Long) iter2.next()).longValue();
            if (results[ix].uri != null) {
                handleResult(taskId, 1, 0);
            } else {
                handleResult(taskId, 0, 60);
            }
            ix++;
        }
    }

    @Override
    protected int onStart() {
        return 0;
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected void onPause() {
    }

    @Override
    protected int processFiles() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.queryUnfinishedTasksByCategory(this.actionType);
            // The backup database file sits under localDir, named by title, and the first integer
            // parsed from the title is passed as the third argument.
            this.callLogStore = new CallLogDatabase(this.context, this.localDir + "/" + this.title,
                    DbFileNames.parseFirstInt(this.title));
            ArrayList taskIds = new ArrayList();
            ArrayList ops = new ArrayList();
            // Cancellation is checked before each row only; operations already collected are still
            // applied by the flush after the loop.
            while (!this.cancelled && cursor.moveToNext()) {
                if (TransferDirection
                        .valueOf(cursor.getString(cursor.getColumnIndex("operation"))) != TransferDirection.Insert) {
                    // A task whose operation is not Insert is logged by the value in its first
                    // column, and is neither queued nor reported.
                    MbrLogger.error(this.logTag, "unsupport operation for task " + cursor.getInt(0));
                } else {
                    taskIds.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("id"))));
                    long dataId = cursor.getLong(cursor.getColumnIndex("data_id"));
                    ops.add(this.callLogStore.buildCallLogOperation(dataId));
                    // A batch is sent as soon as it reaches exactly 50 operations, and both lists
                    // are then cleared so the next batch starts its indexes at 0.
                    if (ops.size() == 50) {
                        reportBatchResults(taskIds, CallLogHelper.applyCallLogBatch(this.context, ops));
                        taskIds.clear();
                        ops.clear();
                    }
                }
            }
            if (ops.size() > 0) {
                reportBatchResults(taskIds, CallLogHelper.applyCallLogBatch(this.context, ops));
                ops.clear();
            }
        } finally {
            // Closing the database and clearing the field in finally means it is released even
            // when a row throws, and a later run starts from a new instance.
            if (this.callLogStore != null) {
                this.callLogStore.close();
                this.callLogStore = null;
            }
            cursor.close();
        }
        return 0;
    }

    @Override
    protected int finishRun() {
        return 0;
    }
}
