/*
 * For any button, delegates to the running activity's sendRunStopCommand; the dialog and button
 * index are ignored and nothing else runs.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningCloseDialogListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningCloseDialogListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.sendRunStopCommand();
     }
}
