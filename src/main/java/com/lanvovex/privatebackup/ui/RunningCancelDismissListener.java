/*
 * Cancel handler for a dialog: cancelling it, by back press or otherwise, stops the backup via
 * ScheduleHelper using the activity's application context.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class  RunningCancelDismissListener implements DialogInterface.OnCancelListener {
    final RunningActivity activity;

    RunningCancelDismissListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        ScheduleHelper.stopBackup(activity.getApplicationContext());
    }
}
