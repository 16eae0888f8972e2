/*
 * Stops the backup through ScheduleHelper whenever its dialog is cancelled; the activity is kept
 * only to reach its application context.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningCancelReturnListener implements DialogInterface.OnCancelListener {
    final RunningActivity activity;

    RunningCancelReturnListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        ScheduleHelper.stopBackup(activity.getApplicationContext());
    }
}
