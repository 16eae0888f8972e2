/*
 * Reacts to system and alarm broadcasts for signed-in users. It restores alarms after boot, pauses
 * or resumes a running backup as Wi-Fi, roaming and charging change, and posts backup reminders. A
 * scheduled backup alarm does not start work directly: it sets the persisted
 * "scheduled_backup_need_run" flag, and the end of onReceive tries to start the service on this
 * and each later accepted broadcast until the run is taken. Pause and resume go to ScheduleHelper,
 * while changes of pause reason are sent to BackupRestoreService as intents. 30, 31 and 32 are the
 * pause reasons used for the Wi-Fi, roaming and charging conditions.
 */
package com.lanvovex.privatebackup.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.b.TriggerType;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.ui.LauncherActivity;
import com.lanvovex.privatebackup.ui.ScheduleHelper;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.lanvovex.privatebackup.util.ScheduleType;

import java.util.EnumSet;

public class BackupRestoreReceiver extends BroadcastReceiver {
    private static final String logTag = BroadcastReceiver.class.getSimpleName();

    /**
     * Tapping opens notificationIntent with CLEAR_TOP and SINGLE_TOP, which reuses an instance of
     * the activity already on the stack. Request code 0 with FLAG_CANCEL_CURRENT replaces any
     * earlier matching pending intent. DEFAULT_ALL applies the default sound, vibration and
     * lights, and auto-cancel removes the notification once it is tapped.
     */
    private void showNotification(Context context, int notificationId, String title, String text,
                                  Intent notificationIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.app_icon)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Returns true when the run is accepted, so the caller clears the pending flag; that includes
     * an empty category selection, where nothing starts. A running service or unmet conditions
     * from ScheduleHelper return false, which leaves the flag set for a later broadcast.
     */
    private boolean tryScheduledBackup(Context context) {
        boolean isRunning = false;
        if (BackupRestoreService.isRunning()) {
            MbrLogger.warn(logTag, "service is running, skip this time");
        } else if (!ScheduleHelper.canRunScheduledBackup(context)) {
            MbrLogger.info(logTag, "condition not match, so skip.");
        } else {
            int scheduleItems = AppPreferences.getScheduleBackupItems(context);
            EnumSet<DataType> categories = DataType.typesFor(scheduleItems);
            if (categories.isEmpty()) {
                MbrLogger.debug(logTag, "the settings category is empty!");
            } else {
                MbrLogger.debug(logTag, "start schedule backup");
                startScheduledBackup(context, categories);
            }
            isRunning = true;
        }
        return isRunning;
    }

    /**
     * The intent carries the stored category bit mask and device name, and starts the service with
     * TaskEvent.ScheduleBackup.
     */
    private void startScheduledBackup(Context context, EnumSet<DataType> types) {
        Intent intent = new Intent(context, BackupRestoreService.class);
        intent.putExtra("action_type", TaskEvent.ScheduleBackup);

        int scheduleItems = AppPreferences.getScheduleBackupItems(context);
        intent.putExtra("category_bits", scheduleItems);
        String deviceName = AppPreferences.getString(context, "device_name");
        intent.putExtra("device_name", deviceName);
        context.startService(intent);
    }

    /**
     * Returns true when no enabled condition blocks the backup. The checks run in the order Wi-Fi,
     * charging, roaming, and each one overwrites reason, so the last failing one wins. For
     * example, if Wi-Fi is required but absent and roaming also blocks, the reason is 31. The
     * service is told only when that reason differs from lastReason, the reason the caller expects
     * to have cleared.
     */
    private boolean checkPauseReason(Context context, int lastReason) {
        int reason = -1;
        if (AppPreferences.isBackupOnWifi(context)) {
            if (!NetworkUtil.isWifiConnected(context)) {
                reason = 30;
            }
        }
        if (AppPreferences.isBackupOnPower(context)) {
            if (!NetworkUtil.isBatteryCharging(context)) {
                reason = 32;
            }
        }
        if (AppPreferences.isBackupOnRoaming(context)) {
            if (NetworkUtil.isRoaming(context)) {
                reason = 31;
            }
        }

        if (reason != -1) {
            if (lastReason != reason) {
                Intent intent = new Intent(context, BackupRestoreService.class);
                intent.putExtra("action_type", TaskEvent.ChangePauseReason);
                intent.putExtra("action_reason", reason);
                context.startService(intent);
            }
            return false;
        }

        return true;
    }

    /**
     * Does nothing without a network. For scheduled runs the Wi-Fi condition is settled first.
     * When Wi-Fi is back, checkPauseReason decides whether another condition still holds the run,
     * and the method returns right after resuming. With the roaming preference off, a run resumes
     * only if the Wi-Fi step neither paused nor deferred it. On-demand runs consider only the
     * Wi-Fi preference.
     */
    private void handleConnectivityChange(Context context) {
        if (BackupRestoreService.getRunType() == TriggerType.Schedule) {
            MbrLogger.debug(logTag, "Schedule.");
            if (NetworkUtil.isNetworkAvailable(context)) {
                boolean resume = true;
                if (AppPreferences.isBackupOnWifi(context)) {
                    if (!NetworkUtil.isWifiConnected(context)) {
                        ScheduleHelper.pauseBackup(context, 30);
                        resume = false;
                    } else {
                        if (checkPauseReason(context, 30)) {
                            ScheduleHelper.resumeBackup(context);
                            return;
                        }
                        resume = false;
                    }
                }
                if (AppPreferences.isBackupOnRoaming(context)) {
                    if (NetworkUtil.isRoaming(context)) {
                        ScheduleHelper.pauseBackup(context, 31);
                    } else if (checkPauseReason(context, 31)) {
                        ScheduleHelper.resumeBackup(context);
                        return;
                    }
                } else if (resume) {
                    ScheduleHelper.resumeBackup(context);
                }
            }
        } else {
            MbrLogger.debug(logTag, "On demand.");
            if (NetworkUtil.isNetworkAvailable(context)) {
                if (AppPreferences.isBackupOnWifi(context)) {
                    if (!NetworkUtil.isWifiConnected(context)) {
                        ScheduleHelper.pauseBackup(context, 30);
                    } else {
                        MbrLogger.debug(logTag, "Network resumed, start cold resume.");
                        ScheduleHelper.resumeBackup(context);
                    }
                } else {
                    MbrLogger.debug(logTag, "Network resumed, start cold resume.");
                    ScheduleHelper.resumeBackup(context);
                }
            }
        }
    }

    /**
     * Chooses the text from the last backup time and the stored reminder period. No backup yet
     * uses the first title and message. A negative period reports whole days since the last
     * backup. Periods 0 and 1 and any larger value each choose fixed texts. The notification, id
     * 102, opens LauncherActivity, and the reminder alarm is scheduled again.
     */
    private void showRemindNotification(Context context) {
        long time = AppPreferences.getLong(context, "last_backup_time");
        String title;
        String text;
        if (time <= 0) {
            title = context.getResources().getString(R.string.notification_remind_title1);
            text = context.getResources().getString(R.string.notification_remind_msg1);
        } else {
            int period = AppPreferences.getInt(context, "remind_alarm_period");
            if (period < 0) {
                title = context.getResources().getString(R.string.notification_remind_title2);
                long now = System.currentTimeMillis();
                // Integer division truncates at each step: 200,000,000 ms gives 200,000 s, then
                // 3,333 min, then 55 h, then 2 days.
                int days = (int) ((now - time) / 1000 / 60 / 60 / 24);
                text = context.getResources().getString(R.string.notification_remind_msg5, days);
            } else {
                switch (period) {
                    case 0:
                        title = context.getResources().getString(R.string.notification_remind_title1);
                        text = context.getResources().getString(R.string.notification_remind_msg2);
                        break;
                    case 1:
                        title = context.getResources().getString(R.string.notification_remind_title2);
                        text = context.getResources().getString(R.string.notification_remind_msg3);
                        break;
                    default:
                        title = context.getResources().getString(R.string.notification_remind_title3);
                        text = context.getResources().getString(R.string.notification_remind_msg4);
                        break;
                }
            }
        }

        Intent intent = new Intent(context, LauncherActivity.class);
        showNotification(context, 102, title, text, intent);
        BackupAlarmScheduler.scheduleRemind(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action, or received while "last_signin" is false, are ignored
        // entirely, including the pending scheduled run.
        if (action == null) {
            return;
        }

        boolean isSignin = AppPreferences.getBoolean(context, "last_signin");
        if (!isSignin) {
            return;
        }

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            MbrLogger.debug(logTag, "boot completed");
            BackupAlarmScheduler.restoreAlarms(context);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            MbrLogger.debug(logTag, "connection changed, is wifi:"
                    + NetworkUtil.isWifiConnected(context)
                    + " , isRoaming:" + NetworkUtil.isRoaming(context));
            // Pause and resume reactions apply only while the service is running.
            if (BackupRestoreService.isRunning()) {
                handleConnectivityChange(context);
            }
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            MbrLogger.debug(logTag, "ACpower connected");
            if (BackupRestoreService.isRunning() &&
                    BackupRestoreService.getRunType() == TriggerType.Schedule &&
                    AppPreferences.isBackupOnPower(context)) {
                // Charging again resumes a scheduled run only if checkPauseReason finds no other
                // blocking condition.
                if (checkPauseReason(context, 32)) {
                    ScheduleHelper.resumeBackup(context);
                }
            }
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            MbrLogger.debug(logTag, "ACpower disconnected");
            if (BackupRestoreService.isRunning() &&
                    BackupRestoreService.getRunType() == TriggerType.Schedule &&
                    AppPreferences.isBackupOnPower(context)) {
                ScheduleHelper.pauseBackup(context, 32);
            }
        } else if (action.equals("mbr.intent.action.SCHEDULE_BACKUP")) {
            MbrLogger.info(logTag, "recevice schedule backup aciton intent");
            // The alarm only records that a run is due; the block after this chain carries it out.
            AppPreferences.putBoolean(context, "scheduled_backup_need_run", true);
        } else if (action.equals("mbr.intent.action.SCHEDULE_REMIND")) {
            MbrLogger.info(logTag, "recevice schedule remind aciton intent");
            showRemindNotification(context);
        } else if (action.equals("mbr.intent.action.EXPIRE_REMIND")) {
            MbrLogger.info(logTag, "recevice expire remind aciton intent");
        } else if (action.equals("mbr.intent.action.BEFORE_EXPIRE_REMIND")) {
            MbrLogger.info(logTag, "recevice before expire remind aciton intent");
        }

        // Runs after every accepted broadcast while the flag is set, so a run skipped for a busy
        // service or unmet conditions is retried on the next network or power change. The backup
        // alarm is also cancelled or rescheduled each time, and it is cancelled when repeat days
        // is 0.
        if (AppPreferences.getBoolean(context, "scheduled_backup_need_run")) {
            boolean handled = tryScheduledBackup(context);
            if (handled) {
                AppPreferences.putBoolean(context, "scheduled_backup_need_run", false);
            }
            int days = AppPreferences.getInt(context, "scheduled_backup_repeat_days");
            if (days == 0) {
                BackupAlarmScheduler.cancelAlarm(context, ScheduleType.SCHEDULE_BACKUP);
            } else {
                BackupAlarmScheduler.rescheduleBackup(context);
            }
        }
    }
}
