/*
 * Button handler whose only action is calling the running activity's sendRunStopCommand, ignoring
 * which dialog and which button fired it.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class  RunningCompletedDialogListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningCompletedDialogListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.sendRunStopCommand();
    }
}
