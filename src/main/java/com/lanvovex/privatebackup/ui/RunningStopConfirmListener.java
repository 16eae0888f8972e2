package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class RunningStopConfirmListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningStopConfirmListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    /**
     * Marks the partial dialog as shown, stops the run, then disables cancel.
     */
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.partialDialogShown = true;
        activity.backupService.stop();
        activity.cancelButton.setEnabled(false);
    }
}
