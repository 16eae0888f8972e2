/*
 * Button handler that does nothing, so pressing its button only closes the dialog with no further
 * effect.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningDialogNoOpListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningDialogNoOpListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
