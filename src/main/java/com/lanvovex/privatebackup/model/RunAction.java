/*
 * Runs one data type's transfer after preparation. execute opens the task database, then calls the
 * subclass hooks onStart, processFiles and finishRun in that order, stopping at the first nonzero
 * result. Subclasses report each finished task through handleFileResult or handleResult. These
 * update the shared ActionState counters, write the outcome to the task row and notify the
 * progress listener. cancel and pause only set flags and call subclass hooks, and the base class
 * checks the cancel flag once, after onStart.
 */
package com.lanvovex.privatebackup.model;

import android.content.ContentValues;
import android.content.Context;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.database.TaskDatabase;
import com.lanvovex.privatebackup.service.RunListener;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.exception.BaseException;

public abstract class RunAction {
    protected final String logTag;
    protected ActionState actionState;
    public final DataType actionType;
    protected final String deviceType;

    protected Context context;
    protected NeutronBinder connection;
    protected RunListener progressListener;
    protected TaskDatabase dbHelper;

    protected String title;

    protected final String sourceName;

    protected boolean cancelled;
    protected boolean paused;
    protected int resultCode;
    protected final String localDir;


    public RunAction(Context context, String deviceType, DataType type, String source, NeutronBinder conn) {
        this.logTag = "[RunAction] [" + type.name() + "]";
        this.context = context;
        this.deviceType = deviceType;
        this.actionType = type;
        this.sourceName = source;
        this.connection = conn;
        this.dbHelper = new TaskDatabase(this.context);
        this.localDir = DbFileNames.getCacheFilePath(this.context, this.sourceName);
    }


    /**
     * Requires setActionState first, since actionState is dereferenced here. A result of 1 counts
     * as success and stores only the result column; any other value counts as failure and also
     * stores errorCode. A failed row update is only logged, and the listener is still called.
     */
    protected void handleResult(long taskId, int result, int errorCode) {
        ContentValues values;

        if (result == 1) {
            actionState.successCount++;

            values = new ContentValues(1);
            values.put("result", result);
        } else {
            actionState.failureCount++;
            values = new ContentValues(2);
            values.put("result", result);
            values.put("error_code", errorCode);
        }

        boolean succeed = true;
        if (!dbHelper.updateTask(taskId, values)) {
            succeed = false;
        }
        if (!succeed) {
            MbrLogger.error(logTag, "handleResult update db fail, task: " + taskId + " result: " + result);
        }

        if (progressListener != null) {
            progressListener.onRunProgress(actionState);
        }
    }

    public void setActionState(ActionState state) {
        actionState = state;
    }

    /**
     * Subtracts the entry's size from bytesRemaining before counting the result; for example, 1000
     * bytes remaining and a 300-byte entry leave 700.
     */
    protected void handleFileResult(TaskEntry returnedEntry, int result, int errorCode) {
        this.actionState.bytesRemaining -= returnedEntry.size;
        this.actionState.lastEntrySize = returnedEntry.size;

        handleResult(returnedEntry.taskId, result, errorCode);
    }

    public void setProgressListener(RunListener listener) {
        progressListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    protected abstract int onStart();

    protected abstract int processFiles();

    protected abstract int finishRun();

    protected abstract void onCancel();

    protected abstract void onPause();

    /**
     * Flags are reset for each run, so a cancel or pause issued before execute is discarded. A
     * BaseException, raised here by checkCancelled, yields -2, and the database closes on every
     * exit path.
     */
    public int execute() {
        try {
            paused = false;
            cancelled = false;
            dbHelper.openDatabase();
            resultCode = onStart();

            checkCancelled();
            if (resultCode != 0) {
                return resultCode;
            }
            resultCode = processFiles();
            if (resultCode != 0) {
                return resultCode;
            }

            resultCode = finishRun();
            return resultCode;
        } catch (BaseException ex) {
            return -2;
        } finally {
            dbHelper.close();
        }
    }

    protected void checkCancelled() throws BaseException {
        if (cancelled) {
            throw new BaseException();
        }
    }

    public void cancel() {
        cancelled = true;
        onCancel();
    }

    public void pause() {
        paused = true;
        onPause();
    }

    public DataType getActionType() {
        return actionType;
    }
}
