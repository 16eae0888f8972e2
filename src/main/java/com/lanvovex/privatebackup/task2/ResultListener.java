/*
 * Relays each transfer result from the Neutron connection into DownloadTask.handleResult, after
 * copying its return code into the TaskEntry found for its id.
 */
package com.lanvovex.privatebackup.task2;

import com.lanvovex.privatebackup.model.TaskEntry;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.response.ObjectResponse;

class ResultListener extends ResultCallback {
    final DownloadTask owner;

    ResultListener(DownloadTask task) {
        super();
        this.owner = task;
    }

    @Override
    public void onInfoReceived(ObjectResponse response) {
        // Holding the owner's monitor makes the lookup wait until processFiles has registered the
        // id; results for unknown ids are dropped.
        synchronized (this.owner) {
            TaskEntry entry = (TaskEntry) this.owner.activeTasks.get(response.taskId);
            if (entry != null) {
                entry.status = response.returnCode;
                this.owner.handleResult(response.taskId, entry);
            }
        }
    }
}
