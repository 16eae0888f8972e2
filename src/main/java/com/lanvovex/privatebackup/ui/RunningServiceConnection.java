/*
 * Binds the running activity to the backup service: on connect it stores the binder, cast to the
 * service interface, in the activity and posts the screen sync to the UI thread.
 */
package com.lanvovex.privatebackup.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanvovex.privatebackup.service.BackupServiceApi;

class RunningServiceConnection implements ServiceConnection {
    final RunningActivity activity;

    RunningServiceConnection(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.backupService = (BackupServiceApi) ibinder;
        if (activity.backupService != null) {
            activity.runOnUiThread(new RunningConnectedRunnable(this));
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Disconnect clears both the service and the connection fields on the activity.
        activity.backupService = null;
        activity.serviceConnection = null;
    }
}
