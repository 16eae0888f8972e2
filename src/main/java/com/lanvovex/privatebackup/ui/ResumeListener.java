/*
 * Dialog button listener that calls startRun directly, without repeating the checks made in
 * BackupStartListener.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

class ResumeListener implements DialogInterface.OnClickListener
{
    ResumeListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.startRun();
    }
}
