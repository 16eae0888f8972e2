/*
 * Handles the local schedule-start broadcast for one activity held by a weak reference: if this
 * app's task is in front it opens RunningActivity from that activity, then finishes the activity
 * and clears the reference, so later broadcasts no longer reach it.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * The receiver of schedule backup alarm to handle UI operations.
 */
class ScheduleStartReceiver extends BroadcastReceiver {

    private final WeakReference activityRef;

    public ScheduleStartReceiver(Activity context) {
        activityRef = new WeakReference(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.pelsavio.backuprestore.schedule_start")) {
            if (ScheduleHelper.isAppOnTop(context)) {
                Intent i = new Intent();
                i.setClass(context, RunningActivity.class);
                // If the activity was already collected, RunningActivity is not opened.
                if (activityRef.get() != null)
                    ((Activity) activityRef.get()).startActivity(i);
            }
            if (activityRef.get() != null)
                ((Activity) activityRef.get()).finish();
            activityRef.clear();
        }
    }

}
