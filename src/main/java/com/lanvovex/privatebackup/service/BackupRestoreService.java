/*
 * Runs backup and restore jobs as an Android service driven by start intents. onStartCommand
 * passes each intent to processCommand, which reads the TaskEvent in the "action_type" extra,
 * checks BackupManager state, and then either changes that state directly or hands the event to a
 * single-thread executor as an ActionTask. Run events take a different path and bind through
 * NeutronControl instead. Static fields let other components see whether a job is running, how it
 * was triggered and its phase. A "service_running" preference is set in onCreate and cleared in
 * onDestroy, so the next onCreate can detect a previous instance that ended without onDestroy.
 */
package com.lanvovex.privatebackup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.Phase;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.b.TaskState;
import com.lanvovex.privatebackup.b.TriggerType;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.model.TransferStats;
import com.lanvovex.privatebackup.ui.LauncherActivity;
import com.lanvovex.privatebackup.ui.RunningActivity;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.StorageUtil;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.NeutronControl;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackupRestoreService extends Service {

	static final String TAG = BackupRestoreService.class.getSimpleName();
	/**
	 * Returned from onBind to every client, and built once with a reference to this service.
	 */
	private BackupBinder binder = new BackupBinder(this);
	/**
	 * These statics let other components query state through isRunning, getRunType and getPhase
	 * without binding; onDestroy resets them.
	 */
	static boolean running = false;
	static TriggerType runType = TriggerType.Unknown;
	private static Phase phase = Phase.None;

	/**
	 * Totals for the current run. A fresh object replaces it each time a BackupRun or RestoreRun
	 * is accepted, and showProgress reads it.
	 */
	TransferStats progress;

	TaskEvent currentAction;
	BackupManager taskManager;
	NotificationHelper notifier;
	private ExecutorService executor;
	NeutronBinder cloudClient;
	private LocalBroadcastManager broadcastManager;

	ServiceConnection serviceConnection = new BackupServiceConnection(this);
	/**
	 * Partial wake lock created in onCreate. executeAction acquires it, and within this class only
	 * onDestroy releases it.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Guards startForegroundNotification and stopForegroundNotification so that each takes effect
	 * once per transition.
	 */
	boolean foreground = false;

	/**
	 * Handed to BackupManager in onCreate, so its prepare and run events come back through these
	 * listeners. runListener is also called directly for ChangePauseReason.
	 */
	private PrepareListener prepareListener = new PrepareBroadcaster(this);
	private RunListener runListener = new RunBroadcaster(this);

	/**
	 * Intents without an "action_type" extra are ignored. Cases other than the stop and pause
	 * events check BackupManager state first, so an event that arrives in the wrong state is
	 * logged or dropped instead of run.
	 */
	void processCommand(Intent intent) {
		TaskEvent action = (TaskEvent) intent.getSerializableExtra("action_type");
		if (action != null) {
			MbrLogger.debug(TAG, "processCommand action:" + action.toString() + ", " + taskManager.getState().name());
			switch (action) {
			case PrepareAppend:
				// The category is added or removed even while a job is busy. executeAction runs
				// only if canStart allows it.
				taskManager.appendCategory((DataType) intent.getSerializableExtra("category"));
				if (taskManager.canStart()) {
					executeAction(action);
				}
				break;
			case PrepareRemove:
				taskManager.cancelCategory((DataType) intent.getSerializableExtra("category"));
				if (taskManager.canStart()) {
					executeAction(action);
				}
				break;

			case PrepareRetry: {
				// Retry goes ahead only from prepare_error_paused. In any other state the event is
				// dropped without a log.
				if (taskManager.getState() == TaskState.prepare_error_paused) {
					executeAction(action);
				}
				break;
			}
			case ScheduleBackup:
			case BackupPrepare:
			case RestorePrepare:
				if (taskManager.canStart()) {
					// Only ScheduleBackup marks the run as scheduled. BackupPrepare and
					// RestorePrepare both count as on-demand.
					runType = (action == TaskEvent.ScheduleBackup) ? TriggerType.Schedule : TriggerType.OnDemand;
					phase = Phase.Prepare;
					taskManager.setDeviceId(intent.getStringExtra("device_name"));
					// Cloud mode is true for both backup triggers and false only for
					// RestorePrepare. The "run_type" value stored from it is what onCreate reads
					// after an unexpected shutdown to choose between the backup and restore
					// messages.
					taskManager.setCloudMode(action != TaskEvent.RestorePrepare);
					AppPreferences.putString(this.getApplicationContext(), "run_type",
							taskManager.isCloudMode() ? "backup" : "restore");
					// The categories arrive as a bit mask, and a missing extra gives 0.
					EnumSet<DataType> set = DataType.typesFor(intent.getIntExtra("category_bits", 0));
					MbrLogger.debug(TAG, "Start preparing");
					for (DataType d : set) {
						taskManager.appendCategory(d);
					}
					executeAction(action);
				} else {
					MbrLogger.warn(TAG, "tring to prepare while it is not idle. ActionType:" + action.toString());
				}
				break;
			case PrepareStop:
			case RunStop:
				taskManager.stop();
				break;
			case BackupRun:
			case RestoreRun:
				// Running is allowed only after preparation has completed.
				if (taskManager.getState() == TaskState.prepare_complete) {
					MbrLogger.debug(TAG, "Start running.");
					phase = Phase.Run;
					progress = new TransferStats();
					taskManager.initRun();
					// Totals are summed over all prepared actions, and for a restore the files of
					// non-media actions are also counted in retryCount. For example, one non-media
					// action with 10 files and one media action with 5 files gives fileTotal 15,
					// with retryCount 10 on restore but 0 on backup.
					for (ActionState s : taskManager.getActionStates()) {
						progress.fileTotal += s.fileCount;
						progress.bytesTotal += s.totalBytes;
						if (action == TaskEvent.RestoreRun) {
							if (!s.actionType.isMedia())
								progress.retryCount += s.fileCount;
						}
					}

					// The run is not queued on the executor here. Instead the event is stored in
					// currentAction and the service binds with serviceConnection, the connection
					// object built with this service.
					currentAction = action;
					NeutronControl.bind(this, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					MbrLogger.warn(TAG, "tring to run while it is not idle or it is prepare_completed. ActionType:"
							+ action.toString());
				}
				break;
			case RunResume: {
				if (taskManager.canResume()) {
					executeAction(action);
				} else {
					MbrLogger.warn(TAG, "unable to resume");
				}
				break;
			}
			case RunPause: {
				// A missing reason is passed on as -1.
				int pauseReason = intent.getIntExtra("action_reason", -1);
				taskManager.pause(pauseReason);
				break;
			}
			case ChangePauseReason: {
				// Only an error-paused state accepts a new reason. The run listener is then
				// notified directly with the current action, the current category and the new
				// code.
				if (taskManager.getState().isErrorPaused()) {
					int pauseReason = intent.getIntExtra("action_reason", -1);
					taskManager.setPauseErrorCode(pauseReason);
					runListener.onRunColdPaused(taskManager.getCurrentAction(), taskManager.getCurrentCategory(),
							pauseReason);
				}
			}
			}
		}

	}

	/**
	 * Tasks run one at a time, in submission order, on the single-thread executor. The wake lock
	 * keeps the CPU on while they run.
	 */
	void executeAction(TaskEvent action) {
		if (!wakeLock.isHeld())
			wakeLock.acquire();
		executor.execute(new ActionTask(this, action, taskManager));
	}

	void updateNotificationText(String message) {
		notifier.updateMessage(message);
	}

	final void showNotification(String message, Class<?> cls) {
		notifier.showResultNotification(null, message, cls);
	}

	public static boolean isRunning() {
		return running;
	}

	public static TriggerType getRunType() {
		return runType;
	}

	void broadcastIntent(Intent intent) {
		if (broadcastManager != null)
			broadcastManager.sendBroadcast(intent);
	}

	void startForegroundNotification(TaskEvent action) {
		if (!foreground) {
			// Any earlier result notification and the current notification are cleared before the
			// running notification is posted under id 100.
			notifier.cancelResultNotification();
			notifier.clearNotification();
			notifier.showNotification(RunningActivity.class);
			startForeground(100, notifier.getNotification());
			foreground = true;
		}
	}

	public static Phase getPhase() {
		return phase;
	}

	final void showProgress() {
		notifier.updateProgress(progress);
	}

	final void stopForegroundNotification() {
		if (foreground) {
			// stopForeground(true) removes the foreground notification before the helper clears
			// its own.
			stopForeground(true);
			notifier.clearNotification();
			foreground = false;
		}
	}

	// Called by the framework when a client binds to this service.
	@Override
	public IBinder onBind(Intent intent) {
		MbrLogger.debug(TAG, " binded.");
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MbrLogger.info(TAG, "BackupRestore Service created.");

		notifier = new NotificationHelper(this);

		taskManager = new BackupManager(this, prepareListener, runListener);

		running = true;

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MBR_SERVICE");

		executor = Executors.newSingleThreadExecutor();

		broadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

		// A true value here means the previous instance set the flag and never reached onDestroy
		// to clear it.
		if (AppPreferences.getBoolean(getApplicationContext(), "service_running")) {
			MbrLogger.error(TAG, "shutdown unexpectly when running.");
			boolean wasSdStorage = AppPreferences.getBoolean(getApplicationContext(),
					"last_sd_available");
			// A message is shown only when that run used SD storage and the storage is now
			// unmounted or has no writable restore path.
			if (wasSdStorage
					&& (!StorageUtil.isExternalStorageMounted() || !StorageUtil
							.hasWritableRestorePath(getApplicationContext()))) {
				String title;
				String message;
				// Any "run_type" value other than "backup" is treated as a restore.
				if (AppPreferences.getString(getApplicationContext(), "run_type").equals(
						"backup")) {
					title = getString(R.string.backup_stopped);
					message = getString(R.string.sd_not_readable);
				} else {
					title = getString(R.string.restore_stopped);
					message = getString(R.string.sd_not_writable);
				}
				notifier.showResultNotification(title, message, LauncherActivity.class);
			}
			// running is cleared after recovery handling, and onStartCommand sets it again when a
			// command arrives.
			running = false;
		}
		// Set last, so the next onCreate can tell whether this instance ended through onDestroy.
		AppPreferences.putBoolean(getApplicationContext(), "service_running", true);
	}

	@Override
	public void onDestroy() {
		MbrLogger.info(TAG, "BackupRestore Service Destoryed.");
		running = false;
		AppPreferences.putBoolean(getApplicationContext(), "service_running", false);

		// These fields are static, so every caller of getRunType and getPhase sees the reset.
		this.runType = TriggerType.Unknown;
		this.phase = Phase.None;
		this.notifier = null;
		executor.shutdown();
		executor = null;
		this.broadcastManager = null;
		this.taskManager = null;

		if (cloudClient != null) {
			NeutronControl.unbind(this, serviceConnection);
		}
		this.prepareListener = null;
		this.runListener = null;

		// leftover db caches are uploaded by UploadCacheService.
		for (DataType mediatype : DataType.mediaTypes()) {
			// One start is enough because UploadCacheService itself walks every media type, so the
			// loop stops at the first recorded cache file.
			String dbcache = AppPreferences.getString(this, mediatype + "_backup_dbcache_file");
			if (dbcache != null) {
				startService(new Intent(this, UploadCacheService.class));
				break;
			}
		}

		// Released here even if queued tasks are still running, since executor shutdown does not
		// wait for them.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is skipped. With START_NOT_STICKY, the system does not recreate the
		// service after killing it unless start intents are pending.
		if (intent != null) {
			running = true;
			processCommand(intent);
		}
		return START_NOT_STICKY;
	}

}
