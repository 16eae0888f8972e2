/*
 * Handles the start button by checking the Wi-Fi and charging preferences first and storage
 * second. It shows a dialog for the first group of checks that fails, or starts the run when all
 * of them pass.
 */
package com.lanvovex.privatebackup.ui;

import android.view.View;

import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.lanvovex.privatebackup.util.StorageUtil;

class BackupStartListener implements View.OnClickListener
{
    BackupStartListener(ReadyToRunActivity activity)
    {
        this.activity = activity;
    }
    final ReadyToRunActivity activity;
    
    @Override
    public void onClick(View button)
    {
        // Reset on every click so flags from an earlier attempt are not carried over.
        activity.usageReason = 0;

        if (AppPreferences.isBackupOnWifi(activity) && !NetworkUtil.isWifiConnected(activity))
        {
            // Flags are bits: a Wi-Fi problem adds 1 and a charging problem adds 2, so both
            // together give 3.
            activity.usageReason += 1;
        }

        if (AppPreferences.isBackupOnPower(activity) && !NetworkUtil.isBatteryCharging(activity))
        {
            activity.usageReason += 2;
        }

        if (activity.usageReason != 0)
        {
            activity.showDialog(100);
        }
        else if (!StorageUtil.isExternalStorageMounted()|| !StorageUtil.hasWritableRestorePath(activity.getApplicationContext()))
        {
            // Storage is checked only once both preference checks have passed.
            activity.showDialog(101);
        }
        else
        {
            activity.startRun();
        }
    }
}
