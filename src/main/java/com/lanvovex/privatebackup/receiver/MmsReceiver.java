package com.lanvovex.privatebackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives WAP_PUSH_DELIVER (MMS) while this app is the default SMS app. It is declared only so
 * the app is eligible for the role during an SMS restore; incoming MMS are not kept.
 */
public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
