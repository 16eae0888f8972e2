/*
 * Backs up files of one data type while recording each uploaded file in a FileCacheDatabase, then
 * uploads that database file itself. processFiles opens the database named by title and runs the
 * shared upload loop from BackupTask. Each file that succeeds queues a row through
 * onTaskSucceeded. When the success count has changed, the file is renamed and its local path and
 * destination are saved in preferences. finishRun then uploads or resumes the database as entry 0
 * and waits on lock until handleResult wakes it.
 */
package com.lanvovex.privatebackup.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.database.FileCacheDatabase;
import com.lanvovex.privatebackup.model.TaskEntry;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.model.TransferTask;

import java.io.File;

/**
 * The backup task for the database cache.
 * 
 */
public class DatabaseBackupTask extends BackupTask {

	private FileCacheDatabase profileDb;
	/**
	 * The value -1 means no database upload has been started; any other value is the id that is
	 * resumed.
	 */
	private int currentTaskId = -1;
	/**
	 * Ends the finishRun loop. It is set when entry 0 succeeds, or when no file has succeeded.
	 */
	private boolean dbSyncDone = false;
	/**
	 * successCount at the last rename; an equal count skips the rename.
	 */
	private int lastSyncedCount;

	public DatabaseBackupTask(Context context, String deviceType, DataType action, String source, NeutronBinder connection) {
		super(context, deviceType, action, source, connection);
	}

	@Override
	protected int getMaxConcurrentTasks() {
		// Lets the BackupTask loop keep up to two uploads pending at once.
		return 2;
	}

	@Override
	protected void onTaskSucceeded(TaskEntry result) {
		// Positive ids are rows of the task table; 0 is the database entry created in finishRun.
		if (result.taskId > 0) {
			Cursor cursor = dbHelper.queryTaskById(result.taskId);
			if (cursor.moveToFirst()) {
				ContentValues cv = new ContentValues(4);
				int index = cursor.getColumnIndex("server_file_id");
				String serverPath = cursor.getString(index);
				// For "/a/b.jpg" the index is 2 and the name is "b.jpg". With no slash the index
				// is -1, so the whole path is used.
				index = serverPath.lastIndexOf("/");
				cv.put("name", serverPath.substring(index + 1));
				cv.put("size",
						cursor.getLong(cursor.getColumnIndex("size")));
				cv.put("remote_url", "/" + actionType.name() + serverPath);
				profileDb.queueInsert(cv);
			}
			cursor.close();
		} else {
			/* database */
			dbSyncDone = true;
			/* remove backup db cache path as it's been synced */
			AppPreferences.putString(context, actionType + "_backup_dbcache_file", null);
			AppPreferences.putString(context, actionType + "_backup_dbcache_dest", null);
		}
	}

	@Override
	protected String buildBaseUrl() {
		return AppPreferences.getString(context, "profile_filesview")
				+ DbFileNames.buildAndroidName(AppPreferences.getString(context, "key_uuid"), Uri.encode(sourceName))
				+ "/" + actionType.name();
	}

	@Override
	protected int processFiles() {
		// The first number in title is the database version; below 1 the run fails with 41
		// before anything is opened.
		int versionRemote = DbFileNames.parseFirstInt(this.title);
		if (versionRemote < 1) {
			MbrLogger.error(logTag, "invalid db version " + title);
			return 41;
		}

		int result = 0;
		try {
			// Opened before the loop so that onTaskSucceeded can queue inserts.
			profileDb = new FileCacheDatabase(context, this.localDir + "/" + this.title, versionRemote);
			result = super.processFiles();
		} finally {
			// Runs even when the loop returns early on pause or a nonzero resultCode.
			profileDb.flushIfPending();
			/* rename db file */
			if (lastSyncedCount != actionState.successCount) {
				File dbFile = new File(this.localDir + "/" + this.title);
				// Keeps the first number, raises the second by one (3 becomes 4) and puts in the
				// current count.
				this.title = DbFileNames.buildDbFileName(actionType, DbFileNames.parseFirstInt(this.title),
						DbFileNames.parseSecondInt(this.title) + 1, profileDb.countCommon());
				File dbFileNew = new File(this.localDir + "/" + this.title);
				if (!dbFile.renameTo(dbFileNew)) {
					MbrLogger.error(logTag, "rename db fail");
				} else {
					AppPreferences.putString(context, actionType + "_backup_dbcache_file", this.localDir
							+ "/" + this.title);
					AppPreferences.putString(context, actionType + "_backup_dbcache_dest", this.baseUrl + "/"
							+ this.title);
				}
				lastSyncedCount = actionState.successCount;
			}
			// Is true only if nothing has succeeded, so there is nothing to upload.
			dbSyncDone = lastSyncedCount == 0;
			profileDb.close();
		}
		return result;
	}

	@Override
	protected int finishRun() {
		// sync db
		while (!isStopped() && !dbSyncDone) {
			if (currentTaskId == -1) { /* db file isn't synced to server yet */
				TransferTask task = new TransferTask(this.localDir + "/" + this.title, this.baseUrl + "/" + this.title,
						NeutronSession.getInstance().authToken);
				synchronized (this) {
					currentTaskId = connection.upload(true, task, listener, null);
					// Recorded while holding this, so a fast result waits for its entry.
					pendingTasks.put(currentTaskId, new TaskEntry(0));
				}
			} else {
				// If the resume fails, result 18 clears currentTaskId and the next pass uploads
				// afresh.
				resumeTask(currentTaskId, new TaskEntry(0));
			}

			synchronized (lock) {
				try {
					if (pendingTasks.size() > 0)
						lock.wait();
					// A nonzero resultCode ends the run with that code.
					if (this.resultCode != 0) {
						return this.resultCode;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// When stopped, returns -2 or -3 and skips the cache cleanup in super.finishRun.
		if (cancelled) {
			return -2;
		} else if (paused) {
			return -3;
		}
		return super.finishRun();
	}

	@Override
	protected void clearCurrentTaskId() {
		// handleResult calls this on 18, 20020, 20048 and 26018.
		if (currentTaskId != -1) {
			currentTaskId = -1;
		}
	}
}
