/*
 * Dialog button listener that sends TaskEvent.PrepareRetry through ScheduleHelper, whichever
 * button was pressed.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.b.TaskEvent;

class RetryPrepareDialogListener implements DialogInterface.OnClickListener
{
    RetryPrepareDialogListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ScheduleHelper.sendServiceAction(activity, TaskEvent.PrepareRetry);
    }
}
