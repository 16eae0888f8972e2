/*
 * Resumes the backup through ScheduleHelper on any button press of its dialog, passing the
 * activity's application context.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class  RunningPositiveActionListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningPositiveActionListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        ScheduleHelper.resumeBackup(activity.getApplicationContext());
    }
}
