/*
 * Stops the backup through ScheduleHelper, using the application context, whenever a button of the
 * attached dialog is clicked.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningNegativeActionListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningNegativeActionListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        ScheduleHelper.stopBackup(activity.getApplicationContext());
    }
}
