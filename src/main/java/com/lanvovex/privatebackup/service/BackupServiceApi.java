/*
 * Operations a bound client can call on the backup service: stop the task and read its run state,
 * per-action states, error code, current category and transfer progress.
 */
package com.lanvovex.privatebackup.service;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskState;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.model.TransferStats;

public interface BackupServiceApi
{
	public void stop();
	public void release();
	
	public TaskState getRunState();
	public ActionState[] getActionStates();
	public int getStatus();
	public DataType getCategory();
	public TransferStats getProgress();
		
}
