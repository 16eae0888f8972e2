/*
 * For any button of its dialog, asks the running activity to send its run-stop command; nothing
 * else happens.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningDismissDialogListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningDismissDialogListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.sendRunStopCommand();
    }
}
