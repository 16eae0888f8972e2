/*
 * Runs on the UI thread after binding and replays the service's state into the activity. A nonzero
 * status goes to showDialogForCode. Each completed action state marks its category Finished and
 * reports its file, byte and item counts.
 */
package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.b.CheckStatus;
import com.lanvovex.privatebackup.model.ActionState;

class ServiceReadyRunnable implements Runnable
{
    ServiceReadyRunnable(BackupServiceConnection conn)
    {
        connection = conn;
    }
    final BackupServiceConnection connection;

    @Override
    public void run()
    {
        // Status 0 is not forwarded. Any other status is passed to showDialogForCode.
        if (connection.activity.backupBinder.getStatus() != 0)
        {
            connection.activity.showDialogForCode(connection.activity.backupBinder.getStatus());
        }

        // Incomplete states are skipped and leave their rows unchanged.
        for (ActionState state : connection.activity.backupBinder.getActionStates())
        {
            if (state.completed)
            {
                connection.activity.setItemState(state.actionType, CheckStatus.Finished);
                connection.activity.updateItemCount(state.actionType, state.fileCount, state.totalBytes, state.itemCount);
            }
        }
    }
}
