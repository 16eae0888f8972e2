/*
 * Dialog button listener that sends TaskEvent.PrepareStop through ScheduleHelper and only then
 * leaves for the backup/restore screen.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.b.TaskEvent;

class StopPrepareAckListener implements DialogInterface.OnClickListener
{
    StopPrepareAckListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ScheduleHelper.sendServiceAction(activity, TaskEvent.PrepareStop);
        activity.goToBackupRestore();
    }
}
