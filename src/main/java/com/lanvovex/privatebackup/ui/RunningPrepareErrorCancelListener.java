/*
 * Cancels after an error: stops preparation or the backup depending on the service's run state,
 * then has the activity send its run-stop command.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.b.TaskState;

class RunningPrepareErrorCancelListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningPrepareErrorCancelListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        // Only prepare_error_paused stops preparing; every other state, running included, stops
        // the backup instead.
        if (activity.backupService.getRunState() == TaskState.prepare_error_paused) {
            ScheduleHelper.stopPreparing(activity.getApplicationContext());
        } else {
            ScheduleHelper.stopBackup(activity.getApplicationContext());
        }
        activity.sendRunStopCommand();
    }
}
