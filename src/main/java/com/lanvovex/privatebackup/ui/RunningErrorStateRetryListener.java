/*
 * Chooses the recovery for the service's current paused error when a button is pressed: retry
 * after a preparation error, resume after a run error.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.b.TaskState;

class  RunningErrorStateRetryListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningErrorStateRetryListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        TaskState state = activity.backupService.getRunState();
        // The two states are checked in turn; for any other state no action is taken.
        if (state == TaskState.prepare_error_paused)
            ScheduleHelper.retryBackup(activity.getApplicationContext());
        else
        if (state == TaskState.run_error_paused)
            ScheduleHelper.resumeBackup(activity.getApplicationContext());
    }
}
