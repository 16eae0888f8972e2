/*
 * On a button press, refreshes the schedule settings with the activity as context, then has the
 * activity send its run-stop command, in that order.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class  RunningDismissWithResetListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningDismissWithResetListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        ScheduleHelper.refreshScheduleSettings(activity);
        activity.sendRunStopCommand();
    }
}
