/*
 * Callbacks for the run phase of a backup or restore task; RunBroadcaster implements them by
 * broadcasting Intents and keeping the notification, wake lock and service lifetime in step. The
 * cold pause and resume pair reports a run halted with an error code and later continued for a
 * category.
 */
package com.lanvovex.privatebackup.service;

import com.lanvovex.privatebackup.b.ContinueAction;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.model.ActionState;

public interface RunListener
{
	// called when do backup/restore 
	public void onRunStarted(TaskEvent action);
	public void onRunned(TaskEvent action, ActionState actionState);
	public void onRunError(TaskEvent action, DataType category, int errorCode, ContinueAction severity);
	public void onRunning(TaskEvent action, ActionState actionState);
	public void onRunComplete(TaskEvent action, ActionState[] actionStates);
	/**
	 * RunBroadcaster adds to the file and byte counts from each call and redraws the notification
	 * when the percent changes.
	 */
	public void onRunProgress(ActionState actionState);
	public void onRunStopped();
	
	public void onRunColdResumed(TaskEvent action, DataType category);
	public void onRunColdPaused(TaskEvent action, DataType category, int errorCode);
}
