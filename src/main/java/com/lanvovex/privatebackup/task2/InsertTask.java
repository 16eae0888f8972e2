/*
 * Restores SMS messages from unfinished insert tasks. Each task names a data_id in the backup's
 * SMS database, which builds an insert operation for it, and the operations are applied in groups
 * through SmsHelper.applySmsBatch. taskIds and ops grow in step, so applyResults can match the
 * batch's result at index i to taskIds entry i.
 */
package com.lanvovex.privatebackup.task2;

import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.database.SmsDatabase;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.provider.SmsHelper;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;

import java.util.ArrayList;

/**
 * Inserts queued SMS rows from the backup database through SmsHelper.applySmsBatch, 50 operations
 * per batch.
 */
public class InsertTask extends RunAction {

    /**
     * Opened at the start of processFiles and closed in its finally block.
     */
    private SmsDatabase smsStore;

    public InsertTask(Context context, String deviceType, DataType dataType, String source, NeutronBinder conn) {
        super(context, deviceType, dataType, source, conn);
    }

    /**
     * Pairs results with task ids by position, so results must hold one entry per operation in the
     * same order. A result carrying a uri marks its task with flag 1 and code 0. A missing uri, or
     * a null array for the whole batch, gives flag 0 and code 60.
     */
    private void applyResults(ArrayList<Long> taskIds, ContentProviderResult[] results) {
        if (results == null) {
            for (Long id : taskIds) {
                handleResult(id.longValue(), 0, 60);
            }
        } else {
            int i = 0;
            for (Long id : taskIds) {
                if (results[i].uri != null) {
                    handleResult(id, 1, 0);
                } else {
                    handleResult(id, 0, 60);
                }
                i++;
            }
        }
    }

    @Override
    protected int onStart() {
        return 0;
    }

    @Override
    protected int processFiles() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.queryUnfinishedTasksByCategory(this.actionType);
            this.smsStore = new SmsDatabase(this.context, this.localDir + "/" + this.title, DbFileNames.parseFirstInt(this.title));
            ArrayList taskIds = new ArrayList();
            ArrayList ops = new ArrayList();
            // Only cancellation is checked, once per row, so a batch already handed to SmsHelper
            // completes.
            while ((!(this.cancelled)) && (cursor.moveToNext())) {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                if (TransferDirection.valueOf(cursor.getString(cursor.getColumnIndex("operation"))) == TransferDirection.Insert) {
                    taskIds.add(Long.valueOf(id));
                    long dataId = cursor.getLong(cursor.getColumnIndex("data_id"));
                    ops.add(this.smsStore.buildSmsInsertOperation(dataId));
                    if (ops.size() != 50) continue;
                    applyResults(taskIds, SmsHelper.applySmsBatch(this.context, ops));
                    taskIds.clear();
                    ops.clear();
                    continue;
                }

                // Rows with any other operation are logged and skipped.
                MbrLogger.error(this.logTag, "unsupport operation for task " + cursor.getInt(0));
            }
            // Applies the last, partly filled batch: 120 tasks make batches of 50, 50 and 20.
            if (ops.size() > 0) {
                applyResults(taskIds, SmsHelper.applySmsBatch(this.context, ops));
                ops.clear();
            }
        } finally {
            if (this.smsStore != null) {
                this.smsStore.close();
                this.smsStore = null;
            }
            cursor.close();
        }
        return 0;
    }

    @Override
    protected int finishRun() {
        return 0;
    }

    /**
     * Nothing is stopped here; processFiles sees cancelled at its next row.
     */
    @Override
    protected void onCancel() {
    }

    @Override
    protected void onPause() {
    }
}
