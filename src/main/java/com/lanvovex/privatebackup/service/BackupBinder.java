/*
 * Binder that clients bound to BackupRestoreService use to control the task and read its state.
 * stop and the state queries go to the service's taskManager, with getStatus returning its error
 * code. getProgress returns the service's own progress object, and release does nothing.
 */
package com.lanvovex.privatebackup.service;

import android.os.Binder;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskState;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.model.TransferStats;

public class BackupBinder extends Binder implements BackupServiceApi
{
	final BackupRestoreService service;

	public BackupBinder(BackupRestoreService service) {
		this.service = service;
	}

	public void stop() 
	{
		this.service.taskManager.stop();
	}
	
	public void release() 
	{
	}

	public TaskState getRunState() {
		return this.service.taskManager.getState();
	}
	
	public ActionState[] getActionStates() 
	{
		return this.service.taskManager.getActionStates();
	}
	
	public int getStatus()
	{
		return this.service.taskManager.getErrorCode();
	}

	public DataType getCategory() {
		return this.service.taskManager.getCurrentCategory();
	}
	
	public TransferStats getProgress()
	{
		// This is the same TransferStats object that RunBroadcaster updates field by field, so a
		// caller that keeps it sees later counts without calling again.
		return this.service.progress;
	}
}
