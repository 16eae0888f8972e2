/*
 * Stores the bound service's binder on the activity and, once it is non-null, posts a
 * ServiceReadyRunnable to the UI thread to replay the service's state. On disconnect it clears
 * both the binder and the activity's connection reference.
 */
package com.lanvovex.privatebackup.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanvovex.privatebackup.service.BackupServiceApi;

class BackupServiceConnection implements ServiceConnection
{
    BackupServiceConnection(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast throws ClassCastException if the binder does not implement BackupServiceApi.
        activity.backupBinder = (BackupServiceApi) binder;

        if (activity.backupBinder != null)
        {
            activity.runOnUiThread(new ServiceReadyRunnable(this));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.backupBinder = null;
        activity.serviceConnection = null;
    }
}
