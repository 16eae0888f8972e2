package com.lanvovex.privatebackup.service;

import com.lanvovex.privatebackup.b.ContinueAction;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.model.ActionState;

/**
 * Callbacks for the prepare phase of a task. PrepareBroadcaster turns each one into an Intent
 * passed to broadcastIntent.
 */
public interface PrepareListener
{
	public void onPrepareStarted();
	public void onPrepareComplete(TaskEvent action);
	public void onPreparing(TaskEvent action, DataType category);
	public void onPrepareError(TaskEvent action, DataType category, int errorCode, ContinueAction severity);
	public void onPrepared(TaskEvent action, ActionState actionState, DataType category);
	public void onPrepareStopped();
}
