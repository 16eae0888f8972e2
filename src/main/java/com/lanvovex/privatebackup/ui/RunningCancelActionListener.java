/*
 * Dialog button handler that stops the backup through ScheduleHelper whichever button was pressed,
 * passing the application context rather than the activity.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningCancelActionListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningCancelActionListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        ScheduleHelper.stopBackup(activity.getApplicationContext());
    }
}
