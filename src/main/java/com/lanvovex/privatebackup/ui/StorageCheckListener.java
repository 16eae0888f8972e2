/*
 * Dialog button listener that repeats the storage check from BackupStartListener. While storage is
 * unmounted or no restore path is writable, dialog 101 is shown again; once both checks pass, the
 * run starts.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;

import com.lanvovex.privatebackup.util.StorageUtil;

class StorageCheckListener implements DialogInterface.OnClickListener
{
    StorageCheckListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (!StorageUtil.isExternalStorageMounted()|| !StorageUtil.hasWritableRestorePath(activity.getApplicationContext()))
        {
            activity.showDialog(101);
        }
        else
        {
            activity.startRun();
        }
    }
}
