/*
 * On a button press, opens the failed-result screen tagged as backup or restore according to the
 * activity's isBackup flag, then winds the running activity down.
 */
package com.lanvovex.privatebackup.ui;

import android.content.DialogInterface;
import android.content.Intent;

class RunningFailedResultListener implements DialogInterface.OnClickListener {
    final RunningActivity activity;

    RunningFailedResultListener(RunningActivity runningActivity) {
        activity = runningActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        Intent intent = new Intent();
        intent.setClass(activity, FailedResultActivity.class);
        String s;
        if (activity.isBackup) {
            s = "backup";
        } else {
            s = "restore";
        }
        intent.putExtra("result_type", s);
        activity.startActivity(intent);
        // The receiver is unregistered and the stop command sent before finish() is called.
        activity.unregisterStatusReceiver();
        activity.sendRunStopCommand();
        activity.finish();
    }
}
