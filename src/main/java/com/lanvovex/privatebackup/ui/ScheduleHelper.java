/*
 * Static helpers for the backup screens: they send TaskEvent commands to BackupRestoreService as
 * start-service intents, register a local receiver for the scheduled-start action, format byte
 * counts and schedule text from preferences, and check the Wi-Fi, charging and roaming preferences
 * and the front running task. pauseBackup and resumeBackup check BackupRestoreService.isRunning
 * first, while sendServiceAction and its stop and retry wrappers send unconditionally. Receivers
 * registered here are unregistered through unregisterScheduleReceiver, which uses the same
 * application-context LocalBroadcastManager.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.b.Phase;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.service.BackupRestoreService;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.lanvovex.privatebackup.util.ScheduleType;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Static methods of schedule backup.
 */
public class ScheduleHelper {

    /**
     * Register a receiver to back out if schedule backup is about to start.
     */
    static ScheduleStartReceiver registerScheduleReceiver(Activity context) {
        ScheduleStartReceiver receiver = new ScheduleStartReceiver(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.backuprestore.schedule_start");
        // Only broadcasts sent through the same LocalBroadcastManager within this process reach
        // the receiver; the caller keeps the returned object for unregisterScheduleReceiver.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * @return A sting representing the byte count
     */
    public static String formatBytes(Context context, long bytes) {
        // Anything up to 1024 bytes is shown as 0 or 1.0 kilobytes, so past this point digitGroups
        // is at least 1 and the bytes unit is not chosen.
        if (bytes <= 0)
            return "0 " + context.getResources().getString(R.string.kilobytes);
        if (bytes <= 1024)
            return "1.0 " + context.getResources().getString(R.string.kilobytes);

        String[] units = {
                context.getResources().getString(R.string.bytes),
                context.getResources().getString(R.string.kilobytes),
                context.getResources().getString(R.string.megabytes),
                context.getResources().getString(R.string.gigabytes),
                context.getResources().getString(R.string.terabytes)};
        // digitGroups is the floor of the base-1024 logarithm: 1536 gives 1 and 1.5 kilobytes,
        // 5000000 gives 2 and 4.8 megabytes, with the locale's separators.
        final int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.0").format(bytes
                / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Reset schedule preferences and cancel the schedule backup and expire remind alarms
     */
    public static void resetAlarms(Context context) {
        AppPreferences.resetPreferences(context);
        BackupAlarmScheduler.cancelAlarm(context, ScheduleType.SCHEDULE_BACKUP);
        BackupAlarmScheduler.cancelAlarm(context, ScheduleType.EXPIRE_REMIND);
    }

    /**
     * If backup is running, send a pause event to back up service
     *
     * @param action reason of the pause
     */
    public static void pauseBackup(Context context, int action) {
        // When the service is not running no intent is sent, so pausing never starts it.
        if (BackupRestoreService.isRunning()) {
            Intent intent = new Intent(context, BackupRestoreService.class);
            intent.putExtra("action_type", TaskEvent.RunPause);
            intent.putExtra("action_reason", action);
            context.startService(intent);
        }
    }

    /**
     * Same two colors BackupFragment.setUiState applies to its backup button.
     */
    public static void updateButtonColor(Context context, Button btn, boolean enabled) {
        if (enabled) {
            btn.setTextColor(context.getResources().getColor(R.color.textview_text_color));
        } else {
            btn.setTextColor(context.getResources().getColor(R.color.button_disable_textcolor));
        }
    }

    /**
     * @param action  e.g. stop/resume backup
     */
    public static void sendServiceAction(Context context, TaskEvent action) {
        // startService starts BackupRestoreService if it is not running and delivers the intent
        // with the TaskEvent under action_type; the stop and retry wrappers below send this way
        // without checking isRunning.
        Intent intent = new Intent(context, BackupRestoreService.class);
        intent.putExtra("action_type", action);
        context.startService(intent);
    }

    static void unregisterScheduleReceiver(Context context,
                                           ScheduleStartReceiver receiver) {
        // A null receiver, e.g. one never registered, is ignored.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .unregisterReceiver(receiver);
        }
    }

    /**
     * Detach background callbacks and remove all child views recursively.
     */
    static void recycleView(View v) {
        // Depth-first: every descendant drops its background callback before its parent removes
        // all children, so the removal skips nothing.
        if (v != null) {
            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
            }

            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
                    recycleView(((ViewGroup) v).getChildAt(i));
                }
                ((ViewGroup) v).removeAllViews();
            }
        }
    }

    /**
     * @return Result of checking network status and system power, to decide if schedule backup can
     * run.
     */
    public static boolean canRunScheduledBackup(Context context) {
        // Checks run in order Wi-Fi, charging, roaming; each applies only when its preference is
        // on, and the first failure is logged and returns false.
        if (AppPreferences.isBackupOnWifi(context)
                && !NetworkUtil.isWifiConnected(context)) {
            MbrLogger.warn("Schedule Backup", "no Wi-Fi");
            return false;
        } else if (AppPreferences.isBackupOnPower(context)
                && !NetworkUtil.isBatteryCharging(context)) {
            MbrLogger.warn("Schedule Backup", "no AC");
            return false;
        } else if (AppPreferences.isBackupOnRoaming(context)
                && NetworkUtil.isRoaming(context)) {
            MbrLogger.warn("Schedule Backup", "on roaming");
            return false;
        }
        return true;
    }

    public static void retryBackup(Context context) {
        sendServiceAction(context, TaskEvent.PrepareRetry);
    }

    public static void stopPreparing(Context context) {
        sendServiceAction(context, TaskEvent.PrepareStop);
    }

    public static void stopBackup(Context context) {
        sendServiceAction(context, TaskEvent.RunStop);
    }

    public static void resumeBackup(Context context) {
        if (BackupRestoreService.isRunning()) {
            // During the prepare phase resuming means retrying preparation; in any other phase
            // RunResume is sent. Nothing is sent when the service is not running.
            if (BackupRestoreService.getPhase() == Phase.Prepare)
                sendServiceAction(context, TaskEvent.PrepareRetry);
            else
                sendServiceAction(context, TaskEvent.RunResume);
        }
    }

    /**
     * Bit i of scheduled_backup_repeat_days selects entry i of the frequency options; e.g. mask 5
     * selects entries 0 and 2, shown as their abbreviations joined by a comma. One day shows its
     * full name, seven the every-day text and none the never text.
     */
    public static String getScheduledDaysText(Context context) {
        String[] abbreviation = context.getResources().getStringArray(
                R.array.backup_freq_abbrev_options);
        String[] timeRepeat = context.getResources().getStringArray(
                R.array.backup_frequency_options);
        boolean[] state = new boolean[timeRepeat.length];
        int count = 0;
        int idx = 0; // index of the last selected day

        String backupTime = "";

        int repeat = AppPreferences.getInt(context,
                "scheduled_backup_repeat_days");
        for (int i = 0; i < timeRepeat.length; ++i) {
            if ((repeat & (1 << i)) > 0) {
                state[i] = true;
                count++;
                idx = i;
            } else
                state[i] = false;
        }
        if (count == 0) {
            backupTime = context.getString(R.string.scheduled_backup_never);
        } else if (count == 1)
            backupTime = timeRepeat[idx];
        else if (count == 7) {
            backupTime = context.getString(R.string.scheduled_backup_everyday);
        } else {
            StringBuilder sb = new StringBuilder();
            // abbreviation must be no longer than the frequency options array, since state has
            // that array's length.
            for (int i = 0; i < abbreviation.length; ++i) {
                if (state[i]) {
                    if (sb.length() != 0)
                        sb.append(", ");
                    sb.append(abbreviation[i]);
                }
            }
            backupTime = sb.toString();
        }
        return backupTime;
    }

    public static String getScheduledTimeText(Context context) {
        int hour = AppPreferences.getScheduledBackupHour(context
                .getApplicationContext());
        int minute = AppPreferences.getScheduledBackupMinute(context
                .getApplicationContext());
        // Pads both parts to two digits, e.g. hour 7 and minute 5 give 07:05.
        DecimalFormat df = new DecimalFormat("00");
        return df.format(hour) + ":" + df.format(minute);
    }

    /**
     * @return True if the application's task is on the top
     */
    static boolean isAppOnTop(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the front task; an empty list yields false.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList.size() > 0)
            if (taskList.get(0).topActivity.getPackageName().equals(
                    context.getPackageName())) {
                return true;
            }
        return false;
    }

    /**
     * @return True if the application is on the top with a single activity in its task
     */
    static boolean isAppTopAlone(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        // Same test as isAppOnTop, plus the front task must hold exactly one activity.
        if (taskList.size() > 0)
            if (taskList.get(0).topActivity.getPackageName().equals(
                    context.getPackageName()) && taskList.get(0).numActivities == 1) {
                return true;
            }
        return false;
    }

    /**
     * If schedule backup settings change, reset alarms, cancel the schedule
     * remind alarm and store the current backup items.
     */
    public static void refreshScheduleSettings(Context context) {
        BackupAlarmScheduler.rescheduleBackup(context.getApplicationContext());
        BackupAlarmScheduler.cancelAlarm(context.getApplicationContext(),
                ScheduleType.SCHEDULE_REMIND);
        AppPreferences.putInt(context,
                "schedule_backup_items",
                AppPreferences.getBackupItems(context.getApplicationContext()));
    }
}
