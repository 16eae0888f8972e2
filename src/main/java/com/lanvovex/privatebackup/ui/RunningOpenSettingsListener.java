/*
 * Refreshes schedule settings, opens the scheduled-settings screen, then unregisters the status
 * receiver, sends the run-stop command and finishes the running activity.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;
import android.content.Intent;

class RunningOpenSettingsListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningOpenSettingsListener(RunningActivity runningActivity)
    {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        ScheduleHelper.refreshScheduleSettings(activity);
        Intent intent = new Intent(activity, ScheduledSettingsActivity.class);
        // The boolean extra dialog, set to true, is passed for the settings screen to read.
        intent.putExtra("dialog", true);
        activity.startActivity(intent);
        activity.unregisterStatusReceiver();
        activity.sendRunStopCommand();
        activity.finish();
    }
}
