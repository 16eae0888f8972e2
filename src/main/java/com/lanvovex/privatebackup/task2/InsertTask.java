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
 * Inserts queued SMS rows from the backup database through SmsHelper.applyBatch2, 50 operations
 * per batch.
 */
public class InsertTask extends RunAction {

    private SmsDatabase mediaIndex;

    public InsertTask(Context context, String deviceType, DataType dataType, String source, NeutronBinder conn) {
        super(context, deviceType, dataType, source, conn);
    }

    /**
     * A null result array fails every id with 60. Otherwise results are matched to ids by position
     * and must be at least as many. A result with a uri counts as success.
     */
    private void applyResults(ArrayList<Long> paramArrayList, ContentProviderResult[] paramArrayOfContentProviderResult) {
        if (paramArrayOfContentProviderResult == null) {
            for (Long id : paramArrayList) {
                handleResult(id.longValue(), 0, 60);
            }
        } else {
            int i = 0;
            for (Long id : paramArrayList) {
                long l = id;
                if (paramArrayOfContentProviderResult[i].uri != null) {
                    handleResult(l, 1, 0);
                } else {
                    handleResult(l, 0, 60);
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
        Cursor localCursor = null;
        try {
            localCursor = this.dbHelper.queryFailedTasksByCategory(this.actionType);
            this.mediaIndex = new SmsDatabase(this.context, this.localDir + "/" + this.title, DbFileNames.parseFirstInt(this.title));
            ArrayList localArrayList = new ArrayList();
            Object localObject = new ArrayList();
            // Cancellation is checked only between rows. A partial batch already built is still
            // applied below.
            while ((!(this.cancelled)) && (localCursor.moveToNext())) {
                long l = localCursor.getLong(localCursor.getColumnIndex("id"));
                if (TransferDirection.valueOf(localCursor.getString(localCursor.getColumnIndex("operation"))) == TransferDirection.Insert) {
                    localArrayList.add(Long.valueOf(l));
                    l = localCursor.getLong(localCursor.getColumnIndex("data_id"));
                    ((ArrayList) localObject).add(this.mediaIndex.buildSmsInsertOperation(l));
                    // A batch is applied only when exactly 50 operations have collected.
                    if (((ArrayList) localObject).size() != 50) continue;
                    applyResults(localArrayList, SmsHelper.applyBatch2(this.context, (ArrayList) localObject));
                    localArrayList.clear();
                    ((ArrayList) localObject).clear();
                    continue;
                }

                MbrLogger.error(this.logTag, "unsupport operation for task " + localCursor.getInt(0));
            }
            // Applies the final batch of fewer than 50.
            if (((ArrayList) localObject).size() > 0) {
                applyResults(localArrayList, SmsHelper.applyBatch2(this.context, (ArrayList) localObject));
                ((ArrayList) localObject).clear();
            }
        } finally {
            // Closed whether the batches succeed or throw.
            if (this.mediaIndex != null) {
                this.mediaIndex.close();
                this.mediaIndex = null;
            }
            localCursor.close();
        }
        return 0;
    }

    @Override
    protected int finishRun() {
        return 0;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onPause() {
    }
}
