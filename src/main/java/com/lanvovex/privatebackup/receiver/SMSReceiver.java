/*
 * Reassembles an incoming message from the broadcast's PDUs and hands the joined body to SmsHelper
 * once. The notification's tap target depends on the "default_sms_app" preference: with none
 * stored it opens the system wireless settings, otherwise RevertToPreDefSMSActivity.
 * cancelNotification lets other code remove the notification by its fixed id. Any exception while
 * parsing, storing or notifying is printed and swallowed, so onReceive returns normally.
 */
package com.lanvovex.privatebackup.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.provider.SmsHelper;
import com.lanvovex.privatebackup.ui.RevertToPreDefSMSActivity;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.MbrLogger;

/**
 * On KitKat and later, every received message is written through SmsHelper and notification 200
 * is posted. Earlier versions do nothing.
 */
public class SMSReceiver extends BroadcastReceiver {
    private static final String logTag = SMSReceiver.class.getSimpleName();

    /**
     * Expands long text with BigTextStyle, and tapping opens the system wireless settings screen.
     * Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent and refreshes its extras.
     */
    private void showNotification(Context context, int notificationId, String title,
                                  String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.app_icon).setContentTitle(title).setContentText(text);
        NotificationCompat.BigTextStyle notification = new NotificationCompat.BigTextStyle().bigText(text);
        builder.setStyle(notification);
        Intent intent = new Intent(
                android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true);
        builder.setContentIntent(pending);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Uses the same id 200 that onReceive posts under, so the two must change together.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(200);
    }


    /**
     * Unlike showNotification, this sets no big-text style. The supplied intent gets CLEAR_TOP and
     * SINGLE_TOP, so an existing instance of the target activity is reused.
     */
    private void showNotificationWithIntent(Context context, int notificationId, String title,
                                            String message, Intent notificationIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.app_icon).setContentTitle(title).setContentText(message);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setAutoCancel(true);
        builder.setContentIntent(pending);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is logged, even on versions that then ignore it.
        MbrLogger.debug(logTag, "onReceive:" + (action == null ? "null action" : action));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            try {
                // A missing "pdus" extra fails at m.length. That failure, and an insert error, is
                // caught below. A PDU that createFromPdu cannot read (null) is left out.
                Object[] m = (Object[]) extras.get("pdus");
                StringBuilder body = new StringBuilder();
                SmsMessage last = null;

                // Take three PDUs where the second cannot be read: the body is part one plus part
                // three, and the insert at index 2 uses part three. If only the last PDU is
                // unreadable, the insert uses part one.
                for (int i = 0; i < m.length; i++) {
                    byte[] pdu = (byte[]) m[i];
                    SmsMessage sms = SmsMessage.createFromPdu(pdu);
                    // The PDUs of one broadcast are the parts of one message: their bodies are
                    // joined and the message is inserted once, with the last part read.
                    if (sms != null) {
                        body.append(sms.getMessageBody());
                        last = sms;
                    }
                    // The insert waits for the final index so all parts are joined first; if no
                    // PDU was readable, nothing is inserted.
                    if (i == m.length - 1 && last != null) {
                        SmsHelper.insertSms(context, last, body.toString());
                    }

                    // This block runs for each PDU, so a multi-part message posts notification 200
                    // several times, each post replacing the one before.
                    String defaultApp = AppPreferences.getString(context, "default_sms_app");
                    if (defaultApp == null) {
                        showNotification(context, 200,
                                context.getResources().getString(
                                        R.string.sms_received_notification_title),
                                context.getResources().getString(
                                        R.string.sms_received_notification_message)
                        );
                    } else {
                        showNotificationWithIntent(context, 200,
                                context.getResources().getString(
                                        R.string.sms_received_notification_title),
                                context.getResources().getString(
                                        R.string.sms_received_notification_message),
                                new Intent(context, RevertToPreDefSMSActivity.class));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
