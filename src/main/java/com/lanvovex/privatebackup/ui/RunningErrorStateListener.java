/*
 * Button handler for a paused error: it reads the service's run state and retries for a
 * preparation error or resumes for a run error.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.b.TaskState;

class RunningErrorStateListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningErrorStateListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        TaskState state = activity.backupService.getRunState();
        // Any other state, including a run that is no longer paused, does nothing.
        if (state == TaskState.prepare_error_paused)
            ScheduleHelper.retryBackup(activity.getApplicationContext());
        else
        if (state == TaskState.run_error_paused)
            ScheduleHelper.resumeBackup(activity.getApplicationContext());
    }
}
