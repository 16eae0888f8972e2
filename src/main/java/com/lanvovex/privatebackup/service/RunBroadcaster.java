/*
 * Run-phase callbacks for BackupRestoreService. Most of them broadcast an Intent, and several also
 * change shared service state. onRunProgress adds to the counts in service.progress and redraws
 * the notification when the whole percent changes. onRunStopped, also reached from a Stop-severity
 * error, removes the foreground notification and stops the service. Cold pause and completion
 * release the wake lock but keep the service alive. taskManager.isCloudMode picks backup or
 * restore wording for each message.
 */
package com.lanvovex.privatebackup.service;

import android.content.Intent;
import android.text.TextUtils;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.ContinueAction;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.ui.RunningActivity;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.StorageUtil;

/**
 * Turns run callbacks into Intents sent through broadcastIntent, and keeps the progress notification,
 * wake lock and service lifetime in step with them.
 */
class RunBroadcaster implements RunListener
{
	final BackupRestoreService service;

	RunBroadcaster(BackupRestoreService service)
	{
		this.service = service;
	}

	/**
	 * Reached directly and from onRunError with Stop severity; it broadcasts first, then leaves
	 * foreground and stops the service.
	 */
	public void onRunStopped()
	{
		MbrLogger.debug(BackupRestoreService.TAG, "Run stopped.");

		Intent i = new Intent("com.pelsavio.backuprestore.action.run_stopped");
		this.service.broadcastIntent(i);

		this.service.stopForegroundNotification();
		this.service.stopSelf();
	}

	public void onRunStarted(TaskEvent action)
	{
		// Every run goes foreground here, not only scheduled ones as in the prepare phase.
		service.startForegroundNotification(action);

		// Records at run start, under last_sd_available, whether external storage is mounted and
		// has a writable restore path.
		AppPreferences.putBoolean(service.getApplicationContext(),
				"last_sd_available", StorageUtil.isExternalStorageMounted() && StorageUtil.hasWritableRestorePath(service.getApplicationContext()));

		service.showProgress();
	}

	public void onRunColdResumed(TaskEvent action, DataType category)
	{
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.run_cold_resumed");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.category", category);
		service.broadcastIntent(i);
		
		service.showProgress();
		
		MbrLogger.debug(BackupRestoreService.TAG, category.toString() + " run cold resume." + category.toString());
	}

	public void onRunColdPaused(TaskEvent action, DataType category, int errorCode)
	{	
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.run_cold_paused");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.category", category);
		i.putExtra("com.pelsavio.backuprestore.error_code", errorCode);
		service.broadcastIntent(i);
		// getErrorMessage returns null for unmapped codes, and in that case the notification keeps
		// its current text.
		String errorMessage = service.notifier.getErrorMessage(errorCode);
		
		if(!TextUtils.isEmpty(errorMessage))
		{
			service.updateNotificationText(errorMessage);
		}
		
		// The service stays alive while cold-paused but no longer keeps the CPU awake.
		if(service.wakeLock.isHeld()) service.wakeLock.release();
		
		MbrLogger.debug(BackupRestoreService.TAG, category.toString() + " run cold pause." + category.toString() + ", error code:" + errorCode);
	}

	public void onRunError(TaskEvent action, DataType category, int errorCode, ContinueAction severity) 
	{
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.run_error");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.category", category);
		i.putExtra("com.pelsavio.backuprestore.error_code", errorCode);
		i.putExtra("com.pelsavio.backuprestore.error_severity", severity);
		service.broadcastIntent(i);
		// category and severity are both dereferenced here, so neither may be null.
		MbrLogger.error(BackupRestoreService.TAG, category.toString() + " run error. severity:" + severity.toString());

		if (severity == ContinueAction.Pause)
		{
			int resourceID = this.service.taskManager.isCloudMode() ? 
					R.string.notification_backup_paused 
					: R.string.notification_restore_paused;
			service.updateNotificationText(service.getString(resourceID));
		}
		else if (severity == ContinueAction.Stop)
		{
			// In cloud mode a Stop whose code ErrorCodes.isPauseCode accepts gets the see-detail
			// text, and any other code gets backup_stopped; restore always gets restore_stopped.
			int resourceID = this.service.taskManager.isCloudMode() ? 
					(ErrorCodes.isPauseCode(errorCode) ? R.string.notification_backup_stopped_see_detail : R.string.backup_stopped) 
					: R.string.restore_stopped;
			
			// The result message is shown before onRunStopped removes the foreground notification
			// and stops the service.
			service.showNotification(service.getString(resourceID), RunningActivity.class);

			onRunStopped();
		}
	}

	public void onRunning(TaskEvent action, ActionState actionState)
	{
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.running");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.action_state", actionState);
		service.broadcastIntent(i);
		MbrLogger.debug(BackupRestoreService.TAG, actionState.actionType.name() + " running." + actionState.toString());
	}

	public void onRunComplete(TaskEvent action, ActionState[] actionStates)
	{	
		// elapsedMillis is set to the current wall-clock time at completion.
		service.progress.started = true;
		service.progress.elapsedMillis = System.currentTimeMillis();
		
		int resourceID = this.service.taskManager.isCloudMode() ? R.string.notification_backup_complete : R.string.notification_restore_complete;
		service.showNotification(service.getString(resourceID), RunningActivity.class);
		
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.run_complete");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.all_action_state", actionStates);
		service.broadcastIntent(i);		
		
		// Completion leaves foreground and releases the wake lock but does not call stopSelf,
		// unlike a stop.
		service.stopForegroundNotification();
		
		if(service.wakeLock.isHeld()) service.wakeLock.release();
				
		MbrLogger.debug(BackupRestoreService.TAG, "Run complete." + actionStates.toString());
	}

	public void onRunProgress(ActionState actionState)
	{
		// Media entries count one file each, and cloud non-media adds successCount; both take
		// lastEntrySize off bytesTotal as remaining bytes. Local non-media counts one file and
		// lowers retryCount by one.
		if(actionState.actionType.isMedia())
		{			
			service.progress.fileDone += 1;
			service.progress.bytesTotal -= actionState.lastEntrySize;
			service.progress.speed = actionState.speed;
		}
		else
		{
			if (service.taskManager.isCloudMode())
			{
				service.progress.fileDone += actionState.successCount;
				service.progress.bytesTotal -= actionState.lastEntrySize;
				service.progress.speed = actionState.speed;
			}
			else
			{
				service.progress.fileDone += 1;
				service.progress.retryCount -= 1;
			}
		}
		
		// fileDone 45 of fileTotal 120 gives 37.5, cut to 37. With fileTotal 0 the double division
		// gives Infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
		int newPercent = (int) (100.0 * service.progress.fileDone / service.progress.fileTotal);
		// percent holds the last percentage shown. The notification is redrawn only when the
		// whole percent changes, at most about 101 times per run.
		if (service.progress.percent != newPercent)
		{
			service.progress.percent = newPercent;
			service.showProgress();
		}
		
		// This broadcast goes out on every progress callback, even when the percent did not
		// change.
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.running_progress_update");
		i.putExtra("com.pelsavio.backuprestore.action_state", actionState);
		service.broadcastIntent(i);
	}

	public void onRunned(TaskEvent action, ActionState actionState) 
	{
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.runned");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.action_state", actionState);
		service.broadcastIntent(i);
		MbrLogger.debug(BackupRestoreService.TAG, actionState.actionType.name() + " runned." + actionState.toString());
	}
}
