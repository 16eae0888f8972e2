/*
 * Downloads the files named by unfinished download tasks into a local restore folder, with at most
 * two transfers running at a time. processFiles reads the task table and starts or resumes
 * transfers through the Neutron connection, then waits on lock. ResultListener passes each result,
 * on its callback thread, to handleResult. handleResult records the file outcome, updates the
 * speed, batches media scans and wakes the waiting loop. activeTasks links transfer ids to
 * TaskEntry records for both threads. A task whose resume fails is reset, and the restart flag
 * makes processFiles run another pass.
 */
package com.lanvovex.privatebackup.task2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.SparseArray;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.database.FileCacheDatabase;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.model.TaskEntry;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.model.TransferTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTask extends RunAction {

    /**
     * Restore root plus the source name; every download target is built under it and must stay
     * inside it.
     */
    private final String localDir2;
    /**
     * Base URL for downloads: the mobile_filesview preference followed by the encoded source name,
     * to which each file's encoded remote path is appended.
     */
    private final String filesViewUrl;
    /**
     * Used only for wait and notify between processFiles and handleResult, apart from the object
     * monitor that guards activeTasks registration.
     */
    private final Object lock = new Object();
    /**
     * Keyed by the id returned from connection.download or resumeTask. ResultListener reads it from
     * the callback thread.
     */
    SparseArray activeTasks = new SparseArray();
    private FileCacheDatabase fileSource;
    /**
     * Set by result 21 so that processFiles makes another pass over the tasks still unfinished.
     */
    private boolean restart;
    /**
     * Threads sleeping before a retry, which onCancel interrupts; the copy-on-write list lets
     * onCancel iterate while handleResult removes its own thread.
     */
    private List waitingThreads = new CopyOnWriteArrayList();
    /**
     * Paths of finished downloads awaiting a media scan, flushed every 10 and at the end of each
     * pass.
     */
    private ArrayList pendingScans = new ArrayList();
    /**
     * One callback instance shared by every transfer started or resumed here.
     */
    private ResultCallback listener = new ResultListener(this);

    public DownloadTask(Context context, String deviceType, DataType dataType, String source, NeutronBinder conn) {
        super(context, deviceType, dataType, source, conn);
        this.filesViewUrl = AppPreferences.getString(this.context, "mobile_filesview") + Uri.encode(sourceName);
        this.localDir2 = AppPreferences.getRestorePath(this.context) + "/" + sourceName;
    }

    /**
     * Runs under this object's monitor, either from ResultListener or directly when a resume
     * fails. It maps the transfer status to a file result or to resultCode, removes the id from
     * activeTasks unless a retry was issued, and then wakes processFiles.
     */
    final synchronized void handleResult(int taskId, TaskEntry paramTaskEntry) {
        MbrLogger.debug(logTag, "handleResult task: " + paramTaskEntry.taskId + " returnCode: " + paramTaskEntry.status);
        switch (paramTaskEntry.status) {
            default:
                // Statuses without their own case go through ErrorCodes.mapErrorCode, and that
                // code becomes both resultCode and the file's code.
                this.resultCode = ErrorCodes.mapErrorCode(paramTaskEntry.status);
                handleFileResult(paramTaskEntry, 0, this.resultCode);
                break;
            case 20004:
            case 18:
            case 20020:
                handleFileResult(paramTaskEntry, 0, 22);
                break;
            case 0:
                // elapsedMillis holds the start time set before download, and here becomes elapsed
                // milliseconds.
                if (paramTaskEntry.elapsedMillis > 0L) {
                    paramTaskEntry.elapsedMillis = (System.currentTimeMillis() - paramTaskEntry.elapsedMillis);
                    // Bytes per second, except that runs under a second are divided by 200 ms:
                    // 5,000,000 bytes in 2,500 ms gives 2,000,000, while 100,000 bytes in 400 ms
                    // gives 500,000. The long division truncates before the float conversion.
                    float speed = paramTaskEntry.size * 1000L / (paramTaskEntry.elapsedMillis < 1000L ? 200L : paramTaskEntry.elapsedMillis);
                    // The first sample is taken as is, and later ones are averaged with the
                    // running value: 1,000,000 then 2,000,000 gives 1,500,000, so recent files
                    // weigh most.
                    if (this.actionState.speed == 0.0F) this.actionState.speed = speed;
                    else this.actionState.speed = ((speed + this.actionState.speed) / 2.0F);
                }
                handleFileResult(paramTaskEntry, 1, 0);
                this.pendingScans.add(paramTaskEntry.path);
                // Media is scanned in groups of 10; the remainder is scanned in the finally block
                // of processFiles.
                if (this.pendingScans.size() == 10) {
                    String[] arrayOfString = new String[10];
                    MediaScannerConnection.scanFile(this.context.getApplicationContext(), (String[]) this.pendingScans.toArray(arrayOfString), null, null);
                    this.pendingScans.clear();
                }
                break;
            case 19:
                handleFileResult(paramTaskEntry, 0, 52);
                break;
            case 21:
                ContentValues localContentValues1 = new ContentValues();
                localContentValues1.put("neutron_task_id", Integer.valueOf(-1));
                // Clearing the stored transfer id makes the next pass start a fresh download
                // instead of resuming.
                this.dbHelper.updateTask(paramTaskEntry.taskId, localContentValues1);
                this.restart = true;
                break;
            case 22:
                handleFileResult(paramTaskEntry, 0, 51);
                break;
            case 23:
                ContentValues localContentValues2 = new ContentValues();
                localContentValues2.put("neutron_task_id", Integer.valueOf(-1));
                this.dbHelper.updateTask(paramTaskEntry.taskId, localContentValues2);
                this.resultCode = 54;
                break;
            case 25:
                // Status 25 removes any partial file at the target path before setting resultCode
                // to -2.
                File localFile = new File(paramTaskEntry.path);
                if (localFile.exists()) localFile.delete();
                this.resultCode = -2;
                break;
            case 27:
                this.resultCode = 1;
                break;
            case 28:
                this.resultCode = -3;
                break;
            case 20023:
                this.resultCode = 10;
                break;
            case 20005:
            case 26:
            case 26016:
                // Retry the transfer after a growing delay; the task stays active while retrying
                if ((!isCancelled()) && (++paramTaskEntry.attempts <= 5)) {
                    try {
                        this.waitingThreads.add(Thread.currentThread());
                        // Attempt n waits n × 10 s, so the five retries wait from 10 to 50
                        // seconds; the sleep holds this object's monitor the whole time.
                        Thread.sleep(paramTaskEntry.attempts * 10000);
                        if (!isCancelled()) {
                            this.connection.retryTask(taskId);
                            // Returning here skips the removal below, so the id stays in
                            // activeTasks for the retried transfer's result.
                            return;
                        }
                    } catch (InterruptedException localInterruptedException) {
                        localInterruptedException.printStackTrace();
                    } finally {
                        this.waitingThreads.remove(Thread.currentThread());
                    }
                }
                // Reached after the fifth retry, on cancel or pause, or when onCancel interrupts
                // the sleep.
                this.resultCode = 3;
                break;
        }

        this.activeTasks.delete(taskId);
        // processFiles is woken to refill a free slot while resultCode is 0, or to finish once no
        // transfer is left active.
        if (((this.resultCode == 0) && (!isCancelled())) || (this.activeTasks.size() == 0)) synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    private boolean isCancelled() {
        // A pause counts as cancellation for every loop and retry check in this class.
        return (this.cancelled) || (this.paused);
    }

    /**
     * Creates the parent folder of a file path, cut at its last slash, so "/a/b/c.jpg" needs
     * "/a/b". Returns false for null or when mkdirs fails, and true if the folder already exists.
     */
    private static boolean ensureDirectory(String path) {
        boolean bool;
        if (path != null) {
            File localFile = new File(path.substring(0, path.lastIndexOf("/")));
            bool = true;
            if (localFile.exists()) return bool;
            bool = localFile.mkdirs();
        } else bool = false;
        return bool;
    }

    /**
     * Resolves both paths canonically, which follows "..", "." and symlinks, then requires the
     * target to start with the base plus a separator. So base /r/X accepts /r/X/f but rejects
     * /r/X/../Y/f and /r/XY/f. The base itself, and any path that fails to resolve, are rejected.
     */
    private static boolean isWithinDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected int onStart() {
        // Drops entries left over from an earlier run, so slot counts and cancellation start from
        // empty.
        this.activeTasks.clear();
        this.waitingThreads.clear();
        return 0;
    }

    @Override
    protected int processFiles() {
        Cursor localCursor = null;
        // Runs again when a task had to be reset during the pass
        do {
            this.restart = false;
            try {
                // The file cache database is opened for each pass and closed in finally; it maps
                // each task's data_id to a remote path.
                this.fileSource = new FileCacheDatabase(this.context, this.localDir + "/" + this.title, DbFileNames.parseFirstInt(this.title));
                localCursor = this.dbHelper.queryUnfinishedTasksByCategory(this.actionType);
                while (!(isCancelled()) && !(localCursor.isAfterLast())) {
                    // Fills up to two transfer slots from the cursor before waiting.
                    while (!(isCancelled()) && (this.activeTasks.size() < 2) && (localCursor.moveToNext())) {
                        long taskRowId = localCursor.getLong(localCursor.getColumnIndex("id"));
                        if (TransferDirection.valueOf(localCursor.getString(localCursor.getColumnIndex("operation"))) != TransferDirection.Download) {
                            // Rows with other operations are logged and stay unfinished.
                            MbrLogger.error(this.logTag, "unsupport operation for task " + localCursor.getInt(0));
                            continue;
                        }

                        int idIndex = localCursor.getColumnIndex("neutron_task_id");
                        TaskEntry localTaskEntry = new TaskEntry(taskRowId);
                        localTaskEntry.size = localCursor.getLong(localCursor.getColumnIndex("size"));
                        // A positive stored transfer id means the task was started in an earlier
                        // run, so it is resumed rather than downloaded again.
                        if ((idIndex > 0) && (localCursor.getInt(idIndex) > 0)) {
                            int resumeId = localCursor.getInt(idIndex);
                            // Recorded before the transfer starts, as below. One that can't be
                            // resumed is taken as result 21: downloaded afresh.
                            synchronized (this) {
                                this.activeTasks.put(resumeId, localTaskEntry);
                                if (!this.connection.resumeTask(resumeId, this.listener, null)) {
                                    localTaskEntry.status = 21;
                                    handleResult(resumeId, localTaskEntry);
                                }
                            }
                            MbrLogger.debug(this.logTag, "resume task " + taskRowId);
                            continue;
                        }

                        long dataId = localCursor.getLong(localCursor.getColumnIndex("data_id"));
                        Cursor urlCursor = this.fileSource.queryRemoteUrlById(dataId);
                        // When no remote path is found for the data_id, the task is skipped and
                        // stays unfinished.
                        if ((urlCursor != null) && (urlCursor.moveToFirst())) {
                            String remoteUrl = urlCursor.getString(0);
                            String localName = localCursor.getString(localCursor.getColumnIndex("local_file_id"));
                            String relativePath = remoteUrl;
                            // A local_file_id replaces the last path segment: remote /DCIM/a.jpg
                            // with local name b.jpg becomes /DCIM/b.jpg under localDir2.
                            if (localName != null) relativePath = remoteUrl.substring(0, remoteUrl.lastIndexOf("/") + 1) + localName;
                            localTaskEntry.path = (this.localDir2 + relativePath);
                            // A target that resolves outside localDir2, or whose folder can't be
                            // made, is recorded with flag 0 and code 50, and no transfer is
                            // started.
                            if (!isWithinDirectory(this.localDir2, localTaskEntry.path)) {
                                MbrLogger.error(this.logTag, "invalid target path: " + localTaskEntry.path);
                                handleFileResult(localTaskEntry, 0, 50);
                                urlCursor.close();
                                continue;
                            }
                            if (!(ensureDirectory(localTaskEntry.path))) {
                                MbrLogger.error(this.logTag, "create dirs fail: " + localTaskEntry.path);
                                handleFileResult(localTaskEntry, 0, 50);
                                urlCursor.close();
                                continue;
                            }

                            // The encoding keeps slashes, so only the path segments are escaped
                            // before they are appended to filesViewUrl.
                            TransferTask localTransferTask = new TransferTask(this.filesViewUrl + Uri.encode(remoteUrl, "/"), localTaskEntry.path, NeutronSession.getInstance().authToken);
                            // Start time that handleResult reads back to compute the speed.
                            localTaskEntry.elapsedMillis = System.currentTimeMillis();
                            int downloadId;
                            // Recorded before ResultListener may look the id up: a fast result waits.
                            synchronized (this) {
                                downloadId = this.connection.download(true, localTransferTask, this.listener, null);
                                this.activeTasks.append(downloadId, localTaskEntry);
                            }
                            // Stores the transfer id so that a later run can resume this task.
                            this.dbHelper.updateNeutronTaskId(taskRowId, downloadId);
                            urlCursor.close();
                        } else if (urlCursor != null) urlCursor.close();
                    }
                    // With no active transfers there is nothing to wait for; the outer loop ends
                    // once the cursor is past its last row.
                    if (this.activeTasks.size() <= 0) continue;

                    synchronized (this.lock) {
                        try {
                            // Woken by handleResult. A nonzero resultCode ends the pass, and
                            // finally still runs. Results that all came before this point woke no one.
                            if (this.activeTasks.size() > 0) this.lock.wait();
                            // A zero resultCode goes back to filling slots, and an interrupted
                            // wait does the same.
                            if (this.resultCode == 0) continue;
                            return this.resultCode;
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            continue;
                        }
                    }
                }

                // A paused run reports -3; a cancelled run leaves the do loop and returns 0.
                if (this.paused) {
                    return -3;
                }

            } finally {
                // Runs on every exit, including the early returns, so the database and cursor are
                // closed and pending scans are flushed.
                if (this.fileSource != null) {
                    this.fileSource.close();
                    this.fileSource = null;
                }
                localCursor.close();
                if (this.pendingScans.size() > 0) {
                    String[] arrayOfString = new String[this.pendingScans.size()];
                    MediaScannerConnection.scanFile(this.context.getApplicationContext(), (String[]) this.pendingScans.toArray(arrayOfString), null, null);
                    this.pendingScans.clear();
                }
            }
        }
        while ((this.restart) && (!(isCancelled())));
        return 0;
    }

    @Override
    protected int finishRun() {
        return 0;
    }

    @Override
    protected void onCancel() {
        // Cancels each transfer still in activeTasks, then interrupts threads sleeping before a
        // retry, so that their handleResult ends with resultCode 3.
        for (int i = 0; i < this.activeTasks.size(); ++i)
            this.connection.cancelTask(this.activeTasks.keyAt(i));
        for (Thread t : (List<Thread>) this.waitingThreads)
            if (t != null) t.interrupt();
    }

    @Override
    protected void onPause() {
        // Pauses each active transfer; because isCancelled counts a pause, processFiles starts no
        // new transfers.
        for (int i = 0; i < this.activeTasks.size(); ++i)
            this.connection.pauseTask(this.activeTasks.keyAt(i));
    }
}
