/*
 * Passes each transfer result to its BackupTask by looking up the pending entry, setting its
 * status and calling handleResult. Results for unknown ids are dropped.
 */
package com.lanvovex.privatebackup.task;

import com.lanvovex.privatebackup.model.TaskEntry;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.response.ObjectResponse;

/**
 * Forwards task results to the backup task.
 *
 */
class TaskListener extends ResultCallback {

	final BackupTask outer;

	TaskListener(BackupTask actor) {
		outer = actor;
	}

	@Override
	public void onInfoReceived(ObjectResponse response) {
		// This is the monitor the upload code holds while recording ids.
		synchronized (outer) {
			TaskEntry result = (TaskEntry) outer.pendingTasks.get(response.taskId);
			if (result != null) {
				result.status = response.returnCode;
				outer.handleResult(response.taskId, result);
			}
		}
	}

}
