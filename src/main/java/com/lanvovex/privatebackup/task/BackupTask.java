package com.lanvovex.privatebackup.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.model.TaskEntry;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.FileAction;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.FileOperationTask;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.ItemRequest;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.ObjectResponse;
import com.pelsavio.neutron.response.SearchResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base implementation for backup task.
 * 
 */
public abstract class BackupTask extends RunAction {

	/**
	 * Monitor that processFiles and finishRun wait on; handleResult notifies it after a success
	 * while running, or once nothing is pending.
	 */
	protected final Object lock = new Object();
	protected RequestTask currentRequest;
	/**
	 * Maps transfer task id to its TaskEntry; its size is what caps concurrent transfers at
	 * maxPendingTasks.
	 */
	protected SparseArray pendingTasks = new SparseArray();
	protected ResultCallback listener;

	private List<Thread> runningThreads = new CopyOnWriteArrayList<Thread>();
	private final int maxPendingTasks;
	protected final String remoteDirUrl;
	protected final String baseUrl;

	/**
	 * Runtime state indicating whether the retry is needed.
	 */
	private boolean needRetry;

	public BackupTask(Context context, String deviceType, DataType action, String source, NeutronBinder connection) {
		super(context, deviceType, action, source, connection);
		listener = new TaskListener(this);
		maxPendingTasks = getMaxConcurrentTasks();
		remoteDirUrl = AppPreferences.getString(this.context, "mobile_filesview") + Uri.encode(this.sourceName) + "/"
				+ actionType.name();
		baseUrl = buildBaseUrl();
	}

	/**
	 * Default allows one transfer at a time. This is called from the constructor, so overrides
	 * must not read subclass fields.
	 */
	protected int getMaxConcurrentTasks() {
		return 1;
	}

	/**
	 * Template method pattern. Implements the common part of handleResult().
	 * 
	 * @param result
	 *            The task result information.
	 * @param taskId
	 *            The task ID.
	 * @see #onTaskSucceeded(TaskEntry)
	 */
	protected synchronized void handleResult(int taskId, TaskEntry result) {
		MbrLogger.debug(logTag, "handleResult task: " + result.taskId + " returnCode: " + result.status);

		switch (result.status) {
		case 0:
		case 17:
			onTaskSucceeded(result);
			if (result.taskId > 0) {
				if (result.elapsedMillis > 0) {
					// elapsedMillis holds the upload start time set in processFiles; here it becomes
					// elapsed milliseconds.
					result.elapsedMillis = System.currentTimeMillis() - result.elapsedMillis;
					float speed = 0;
					// Speed is in bytes per second: 5,000,000 bytes over 2,500 ms gives
					// 5,000,000,000 / 2,500 = 2,000,000.
					long speedByMil = result.size * 1000L;
					// Under one second a fixed 200 ms divisor is used, which also keeps a zero
					// elapsed time from dividing by zero.
					if (result.elapsedMillis < 1000L) {
						speed = (float) (speedByMil / 200L);
					} else {
						speed = (float) (speedByMil / result.elapsedMillis);
					}

					if (actionState.speed == 0) {
						actionState.speed = speed;
					} else {
						// Each new sample counts for half, so recent files dominate the average.
						actionState.speed = (speed + actionState.speed) / 2;
					}
				}

				handleFileResult(result, 1, 0);
			}
			break;
		case 18:
		case 20020:
			// Clears the stored transfer id so the row is uploaded afresh, and flags another pass
			// over the queue.
			ContentValues cv = new ContentValues();
			cv.put("neutron_task_id", Integer.valueOf(-1));
			dbHelper.updateTask(result.taskId, cv);
			clearCurrentTaskId();
			needRetry = true;
			break;
		case 19:
		case 21:
			handleFileResult(result, 0, 52);
			break;
		case 25:
			ItemRequest itemRequest = new ItemRequest(FileAction.FORCE_DELETE, result.path, "",
					NeutronSession.getInstance().authToken);
			RequestTask taskDel = new FileOperationTask(0, itemRequest);
			taskDel.execute();
			resultCode = -2;
			break;
		case 26:
		case 20006:
		case 26016:
			if (!isStopped()) {
				// Up to five retries, sleeping 10 s, 20 s and so on to 50 s. The thread is
				// registered so onCancel can interrupt the sleep. The early return keeps the entry
				// pending.
				if (++result.attempts <= 5) {
					try {
						runningThreads.add(Thread.currentThread());
						Thread.sleep(result.attempts * 10000);
						if (!isStopped()) {
							connection.retryTask(taskId);
							return;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						runningThreads.remove(Thread.currentThread());
					}
				}
			}
			// Reached when stopped, interrupted or out of retries.
			resultCode = 3;
			break;
		case 27:
			resultCode = 1;
			break;
		case 28:
			resultCode = -3;
			break;
		case 20023:
			resultCode = 10;
			break;
		case 20048:
			cv = new ContentValues();
			cv.put("neutron_task_id", Integer.valueOf(-1));
			dbHelper.updateTask(result.taskId, cv);
			clearCurrentTaskId();
			resultCode = 20;
			break;
		case 26018:
			clearCurrentTaskId();
			handleFileResult(result, 0, 21);
			break;
		default:
			resultCode = ErrorCodes.mapErrorCode(result.status);
			handleFileResult(result, 0, resultCode);
		}

		pendingTasks.delete(taskId);

		// && binds tighter than ||: a failure does not wake the waiter while other tasks are still
		// pending.
		if (resultCode == 0 && !isStopped() || pendingTasks.size() == 0) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Called for a task that finished successfully.
	 * 
	 * @param result
	 *            the current task result.
	 */
	protected abstract void onTaskSucceeded(TaskEntry result);

	protected abstract String buildBaseUrl();

	@Override
	protected int onStart() {
		pendingTasks.clear();
		runningThreads.clear();
		return 0;
	}

	/**
	 * Returns whether the action is cancelled or paused.
	 */
	protected boolean isStopped() {
		return cancelled || paused;
	}

	@Override
	protected int processFiles() {
		Cursor cursor = null;
		do {
			// Each pass requeries the rows, so rows whose task id was cleared get a new upload.
			needRetry = false;
			try {
				cursor = dbHelper.queryUnfinishedTasksByCategory(actionType);
				while (!isStopped() && !cursor.isAfterLast()) {
					// Starts transfers until maxPendingTasks are in flight or the rows run out.
					while (!isStopped() && pendingTasks.size() < maxPendingTasks && cursor.moveToNext()) {
						final long taskRowId = cursor.getLong(cursor.getColumnIndex("id"));
						String oper = cursor.getString(cursor.getColumnIndex("operation"));
						/** we only support backup */
						if (TransferDirection.valueOf(oper) != TransferDirection.Upload) {
							MbrLogger.error(logTag, "unsupport operation for task " + cursor.getInt(0));
							continue;
						}

						int index = cursor.getColumnIndex("neutron_task_id");
						TaskEntry result = new TaskEntry(taskRowId);
						result.size = cursor.getLong(cursor.getColumnIndex("size"));

						int taskId = 0;
						// A stored positive neutron_task_id resumes that transfer instead of
						// starting a new one.
						if (index > 0 && cursor.getInt(index) > 0) {
							/* resumable transfer */
							taskId = cursor.getInt(index);

							index = cursor.getColumnIndex("server_file_id");
							result.path = remoteDirUrl + Uri.encode(cursor.getString(index), "/");
							resumeTask(taskId, result);
							MbrLogger.debug(logTag, "resume task " + taskRowId);
						} else {
							String srcFile = cursor.getString(cursor.getColumnIndex("local_file_id"));
							index = cursor.getColumnIndex("server_file_id");
							result.path = remoteDirUrl + Uri.encode(cursor.getString(index), "/");

							TransferTask task = new TransferTask(srcFile, result.path,
									NeutronSession.getInstance().authToken);
							// Start time for the speed estimate; resumed transfers skip this.
							result.elapsedMillis = System.currentTimeMillis();
							// Recorded before TaskListener may look the id up: a fast result waits.
							synchronized (this) {
								taskId = connection.upload(true, task, listener, null);
								pendingTasks.append(taskId, result);
							}
							// Stores the id so a later run can take the resume path.
							dbHelper.updateNeutronTaskId(taskRowId, taskId);
						}
					}
					if (pendingTasks.size() > 0) { /* wait for transferring */
						synchronized (lock) {
							try {
								// Woken by handleResult; a nonzero resultCode ends the run with
								// that code. Results that all came before this point woke no one.
								if (pendingTasks.size() > 0)
									lock.wait();
								if (resultCode != 0) {
									return resultCode;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// To handle pause
				if (paused) {
					resultCode = -3;
					return resultCode;
				}
			} finally {
				cursor.close();
			}

			/*
			 * Continue if retry is needed; stop if all work is done or
			 * cancelled.
			 */
		} while (!isStopped() && needRetry);
		return 0;
	}

	@Override
	protected int finishRun() {
		// Older local cache files for this data type are deleted only when the current one exists.
		File curFile = new File(localDir + "/" + title);
		if (curFile.exists()) {
			// Delete the older database / cache files
			File dir = new File(localDir);
			File file[] = dir.listFiles(new CacheFileFilter(this, curFile));
			for (File child : file) {
				child.delete();
			}
		}

		return cleanupLegacyCache();
	}

	/**
	 * Force-deletes every non-folder entry under baseUrl except the file named title. 20020 on the
	 * listing counts as nothing to clean, and the first failed delete stops with its mapped code.
	 */
	private int cleanupLegacyCache() {
		BaseEntry folder = new BaseEntry(baseUrl, "fullName", NeutronSession.getInstance().authToken);
		currentRequest = new ListDirRequest(0, folder, false);
		currentRequest.execute();
		SearchResponse response = SearchResponse.fromJson(currentRequest.getResult());
		if (response.returnCode != 0) {
			if (response.returnCode == 20020) {
				return 0;
			}
			return ErrorCodes.mapErrorCode(response.returnCode);
		}

		for (FileNode child : (ArrayList<FileNode>) response.nodes) {
			if (!child.container && !(child.fullName.equals(title))) {
				MbrLogger.info(logTag, "deleteLegacyCache: " + child.fullName);
				ItemRequest request = new ItemRequest(FileAction.FORCE_DELETE, child.uri, null,
						NeutronSession.getInstance().authToken);
				currentRequest = new FileOperationTask(0, request);
				currentRequest.execute();

				ObjectResponse obj = ObjectResponse.fromJson(currentRequest.getResult());
				if (obj.returnCode != 0) {
					return ErrorCodes.mapErrorCode(obj.returnCode);
				}
			}
		}
		return 0;
	}

	@Override
	protected void onCancel() {
		for (int i = 0; i < pendingTasks.size(); ++i) {
			connection.cancelTask(pendingTasks.keyAt(i));
		}
		if (currentRequest != null) {
			currentRequest.setPaused(false);
		}
		// Interrupts threads sleeping in the retry back-off of handleResult.
		for (Thread thread : runningThreads) {
			if (thread != null) {
				thread.interrupt();
			}
		}
	}

	@Override
	protected void onPause() {
		// Uses pauseTask, not cancelTask; the stored neutron_task_id values stay for the resume
		// path in processFiles.
		for (int i = 0; i < pendingTasks.size(); ++i) {
			connection.pauseTask(pendingTasks.keyAt(i));
		}
		if (currentRequest != null) {
			currentRequest.setPaused(true);
		}
	}

	/**
	 * Records the id, then resumes the stored transfer, as a fresh upload records its id before a
	 * result can come. A transfer that can't be resumed is taken as result 18: sent afresh.
	 */
	protected synchronized void resumeTask(int taskId, TaskEntry result) {
		pendingTasks.put(taskId, result);
		if (!connection.resumeTask(taskId, listener, null)) {
			result.status = 18;
			handleResult(taskId, result);
		}
	}

	/*
	 * Nothing to do by default, override in client as needed.
	 */
	protected void clearCurrentTaskId() {
	}

}
