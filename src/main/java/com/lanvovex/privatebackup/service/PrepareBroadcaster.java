/*
 * Prepare-phase callbacks for BackupRestoreService. Each callback broadcasts an Intent carrying
 * whatever it got: action type, category, state or error. The static runType decides the extra
 * work: scheduled runs go foreground when prepare starts and go straight into the run phase
 * through processCommand when it completes, while other runs drop the wake lock at completion. A
 * Stop-severity error ends in onPrepareStopped, which clears the static running flag and stops the
 * service.
 */
package com.lanvovex.privatebackup.service;

import android.content.Intent;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.ContinueAction;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.b.TriggerType;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.util.MbrLogger;

/**
 * Turns prepare callbacks into Intents sent through broadcastIntent, and handles the service side: wake
 * lock, foreground notification and stopping the service.
 */
class PrepareBroadcaster implements PrepareListener
{
	/**
	 * Shared service whose wakeLock, notifier, taskManager and notification helpers every callback
	 * here reads or changes.
	 */
	final BackupRestoreService service;

	PrepareBroadcaster(BackupRestoreService service) {
		this.service = service;
	}

	public void onPrepareStarted()
    {
		// Clears an earlier result notification so that it is not still showing while a new task
		// prepares.
		service.notifier.cancelResultNotification(); 
		
    	if(BackupRestoreService.runType == TriggerType.Schedule)
    	{
    		// Only scheduled runs go foreground at prepare time; RunBroadcaster.onRunStarted takes
    		// every run into the foreground later.
    		this.service.startForegroundNotification(service.taskManager.getCurrentAction());
    		this.service.updateNotificationText(this.service.getString(R.string.preparing));
			this.service.broadcastIntent(new Intent("com.pelsavio.backuprestore.schedule_start"));
    	}  	    	    	
    }
	
	public void onPrepareComplete(TaskEvent action)
	{
		MbrLogger.info(BackupRestoreService.TAG, "Prepare complete. Broadcast.\n");
		
    	// A scheduled run goes on through processCommand with BackupRun. Any other run drops the wake
    	// lock here.
    	if(BackupRestoreService.runType == TriggerType.Schedule)
    	{
    		// A scheduled run is sent on to the run phase at once with BackupRun as the action
    		// type, and its wake lock stays held for that phase.
    		this.service.processCommand(new Intent().putExtra("action_type", TaskEvent.BackupRun));	
    	}	
    	else
    	{
    		// Checking isHeld first matters because release on a reference-counted lock that is
    		// not held throws.
    		if(service.wakeLock.isHeld()) service.wakeLock.release();
    	}
    	    	
		// For scheduled runs this broadcast goes out only after the BackupRun command was handed
		// to processCommand.
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.prepare_complete");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		this.service.broadcastIntent(i);
	}

	public void onPreparing(TaskEvent action, DataType category)
	{
		MbrLogger.info(BackupRestoreService.TAG, category.toString() + " preparing. Broadcast.");
		
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.preparing");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.category", category);
		this.service.broadcastIntent(i);
	}

	public void onPrepareError(TaskEvent action, DataType category, int errorCode, ContinueAction severity)
	{
		// A null category is logged as an empty string, but severity is dereferenced, so it has to
		// be non-null.
		MbrLogger.error(BackupRestoreService.TAG, action.toString() + " prepare error. " + (category == null ? "" : category.toString()) + " code:" + errorCode + " severity:" + severity.toString() + ". Broadcast" );
				
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.prepare_error");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.category", category);
		i.putExtra("com.pelsavio.backuprestore.error_code", errorCode);
		i.putExtra("com.pelsavio.backuprestore.error_severity", severity);
		this.service.broadcastIntent(i);
		
		// The notification text changes only while the service is foreground, which for prepare is
		// a scheduled run after onPrepareStarted.
		if(BackupRestoreService.runType == TriggerType.Schedule && this.service.foreground)
		{
			service.updateNotificationText(service.getString(R.string.backup_stopped));
		}
		
		// Stop tears the service down; Pause keeps it alive but lets the device sleep; any other
		// severity changes neither.
		if(severity == ContinueAction.Stop)
		{
			onPrepareStopped();
		}
		else if(severity == ContinueAction.Pause)
		{
			if(service.wakeLock.isHeld()) service.wakeLock.release();
		}
	}

	public void onPrepared(TaskEvent action, ActionState actionState, DataType category)
	{
		// actionState is dereferenced for logging, so it has to be non-null.
		MbrLogger.info(BackupRestoreService.TAG, actionState.actionType + " prepared. Broadcast.");
				
		Intent i = new Intent();
		i.setAction("com.pelsavio.backuprestore.action.prepared");
		i.putExtra("com.pelsavio.backuprestore.action_type", action);
		i.putExtra("com.pelsavio.backuprestore.action_state", actionState);
		i.putExtra("com.pelsavio.backuprestore.category", category);
		this.service.broadcastIntent(i);
	}

	public void onPrepareStopped() 
	{
		// The static flag is cleared before the broadcast, so anything that reads it on receipt
		// sees false.
		BackupRestoreService.running = false;
		
		this.service.broadcastIntent(new Intent("com.pelsavio.backuprestore.action.prepare_stopped"));
			
		if(BackupRestoreService.runType == TriggerType.Schedule)
		{			
			// Only scheduled runs went foreground during prepare, so only they need it removed
			// here.
			service.stopForegroundNotification();
		}
		
		this.service.stopSelf();
	}
}
