/*
 * Stop button handler: releases the service if a run is in progress, then shows dialog 205.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

import com.lanvovex.privatebackup.b.TaskState;

class RunningStopButtonListener implements View.OnClickListener {
    final RunningActivity activity;

    RunningStopButtonListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(View view)
    {
        // release() only runs in the running state; dialog 205 shows either way.
        if (activity.backupService.getRunState() == TaskState.running) {
            activity.backupService.release();
        }
        activity.showDialog(205);
    }
}
