/*
 * Executed on the UI thread once the backup service is bound, bringing the running screen in line
 * with the service through the activity's fields.
 */
package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.model.TransferStats;

class RunningConnectedRunnable implements Runnable {
    final RunningServiceConnection connection;

    RunningConnectedRunnable(RunningServiceConnection serviceConnection) {
        super();
        connection = serviceConnection;
    }

    public final void run() {
        TransferStats stats = connection.activity.backupService.getProgress();
        // No stats or not started: build items and progress from the action states, enable cancel,
        // and report any nonzero status as an error.
        if ((stats == null) || (stats.started == false)) {
            ActionState state[] = connection.activity.backupService.getActionStates();
            connection.activity.buildItemList(state);
            connection.activity.initProgress(state);
            connection.activity.cancelButton.setEnabled(true);
            if (connection.activity.backupService.getStatus() != 0) {
                connection.activity.handleError(connection.activity.backupService.getStatus());
            }
        } else if (connection.activity.items.size() == 0) {
            connection.activity.onActionsFinished(true, connection.activity.backupService.getActionStates());
        }
    }
}
