/*
 * On cancellation of its dialog, such as by back press, stops the backup through ScheduleHelper
 * with the activity's application context.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class  RunningCancelAbortListener implements DialogInterface.OnCancelListener {
    final RunningActivity activity;

    RunningCancelAbortListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        ScheduleHelper.stopBackup(activity.getApplicationContext());
    }
}
