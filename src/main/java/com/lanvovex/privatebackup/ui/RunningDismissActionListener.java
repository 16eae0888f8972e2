/*
 * Stops the backup via ScheduleHelper on any button press of its dialog; the dialog and button
 * index are not consulted.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class  RunningDismissActionListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningDismissActionListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        ScheduleHelper.stopBackup(activity.getApplicationContext());
    }
}
