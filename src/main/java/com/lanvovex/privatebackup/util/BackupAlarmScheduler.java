package com.lanvovex.privatebackup.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvovex.privatebackup.receiver.BackupRestoreReceiver;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Arms backup and reminder alarms through AlarmManager and keeps their times in preferences, so
 * restoreAlarms can recreate them after a reboot.
 */
public class BackupAlarmScheduler {
    private static final String TAG = BackupAlarmScheduler.class.getSimpleName();

    private static boolean DEBUG = true;

    /**
     * delay is in milliseconds. The result is now plus its whole days plus one, at
     * the current hour and minute with seconds cleared. E.g. a 2.5-day delay at 09:41 gives
     * 09:41:00 three days later.
     */
    private static synchronized long addDaysKeepTime(Context context, long delay) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.add(Calendar.DAY_OF_YEAR,(int) (delay / (24 * 60 * 60 * 1000)) + 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        return calendar.getTimeInMillis();
    }


    /***
     * Cancels the scheduled backup alarm and sets it again for the next backup time.
     *
     * @param context
     */
    public static synchronized void rescheduleBackup(Context context) {
        //Schedule backup task.
        cancelAlarm(context, ScheduleType.SCHEDULE_BACKUP);
        long time = computeNextBackupTime(context);
        setAlarm(context, time, 0, ScheduleType.SCHEDULE_BACKUP);
    }

    private static synchronized void setAlarm(Context context, long startTime, long interval, ScheduleType scheduleType) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        Intent intent = new Intent(context.getApplicationContext(), BackupRestoreReceiver.class);
        // Each type maps to one action on the same receiver with request code 0. A later call for
        // the same type therefore matches the earlier PendingIntent and replaces its alarm.
        switch (scheduleType) {
            case SCHEDULE_BACKUP:
                MbrLogger.info(TAG, "Start up a schedule backup, the begin time: " + simpleDateFormat.format(startTime));
                intent.setAction("mbr.intent.action.SCHEDULE_BACKUP");
                // restoreAlarms reads this stored time after a reboot. cancelAlarm resets it to
                // -1.
                AppPreferences.putLong(context, "scheduled_backup_time", startTime);
                break;
            case SCHEDULE_REMIND:
                MbrLogger.info(TAG, "Start up a schedule remind, the begin time: " + simpleDateFormat.format(startTime));
                intent.setAction("mbr.intent.action.SCHEDULE_REMIND");
                break;
            case EXPIRE_REMIND:
                MbrLogger.info(TAG, "Start up a expire remind, the begin time: " + simpleDateFormat.format(startTime));
                intent.setAction("mbr.intent.action.EXPIRE_REMIND");
                break;
            default:
                break;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Only a positive interval repeats. Zero or a negative value sets a one-shot alarm.
        if (interval > 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }
    }

    /**
     * To close the received task.
     *
     * @param context
     * @param scheduleType, the specified type of alarm.
     */
    public static synchronized void cancelAlarm(Context context, ScheduleType scheduleType) {
        Intent intent = new Intent(context.getApplicationContext(), BackupRestoreReceiver.class);
        switch (scheduleType) {
            case SCHEDULE_BACKUP:
                MbrLogger.info(TAG, "close backup alarm");
                intent.setAction("mbr.intent.action.SCHEDULE_BACKUP");
                AppPreferences.putLong(context, "scheduled_backup_time", -1L);
                break;
            case SCHEDULE_REMIND:
                MbrLogger.info(TAG, "close remind alarm");
                intent.setAction("mbr.intent.action.SCHEDULE_REMIND");
                break;
            case EXPIRE_REMIND:
                MbrLogger.info(TAG, "close expire remind alarm");
                intent.setAction("mbr.intent.action.EXPIRE_REMIND");
                break;
            default:
                break;
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
        // cancelled. The stored backup time is still reset to -1.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),0, intent,PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * While reboot your phone, the tasks will be canceled, so we have to restore them.
     * @param context
     */
    public static synchronized void restoreAlarms(Context context) {
        // Re-arms whatever existed before a reboot: the stored backup alarm if there was one,
        // otherwise a reminder.
        long time;
        Intent intent = new Intent(context.getApplicationContext(), BackupRestoreReceiver.class);
        long sTime = AppPreferences.getLong(context, "scheduled_backup_time");
        // Existing some scheduled backup task before rebooting.
        if (sTime != -1L) {
            time = sTime;
            intent.setAction("mbr.intent.action.SCHEDULE_BACKUP");
            // A non-null PendingIntent means the alarm is still registered, so it is not set a
            // second time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                setAlarm(context, time, 0, ScheduleType.SCHEDULE_BACKUP);
            }
        } else {
            //There are no scheduled backup task before.
            intent.setAction("mbr.intent.action.SCHEDULE_REMIND");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
            //the Alrm doesn't exist,and no scheduleBackup task presents then we need to schedule a remind alarm
            if (pendingIntent == null) {
                // A stored reminder time of -1 means none was saved, so a fresh one is scheduled.
                // Otherwise the stored absolute time is reused.
                time = AppPreferences.getLong(context, "scheduled_remind_time");
                if (time == -1) {
                    scheduleRemind(context);
                } else {
                    computeNextRemindDelay(context);
                    setAlarm(context, time, -1, ScheduleType.SCHEDULE_REMIND);
                }
            }
        }
    }

    /**
     * Schedules the next remind alarm and stores its time.
     *
     */
	public static synchronized void scheduleRemind(Context context) {
        // computeNextRemindDelay returns a delay, not a time. addDaysKeepTime turns it into an
        // absolute time before it is set and stored.
        long time = computeNextRemindDelay(context);
        //time will be -1 if user disable the reminder in settings.
        if (time >= 0) {
            cancelAlarm(context, ScheduleType.SCHEDULE_REMIND);
            time = addDaysKeepTime(context, time);
            setAlarm(context, time, -1, ScheduleType.SCHEDULE_REMIND);
            AppPreferences.putLong(context, "scheduled_remind_time", time);
        }
    }
    
    /**
     * Returns an absolute time in milliseconds. repeat is a weekday bitmask where bit 0 is
     * DAY_OF_WEEK 1 (Sunday) and bit 6 is Saturday. A value of 0 means one run at the next
     * occurrence of hour:minute.
     */
    private static synchronized long computeNextBackupTime(Context context) {
        int hour = AppPreferences.getScheduledBackupHour(context);
        int minute = AppPreferences.getScheduledBackupMinute(context);
        int repeat = AppPreferences.getScheduledBackupRepeatDays(context);

        Calendar calendar = Calendar.getInstance();

        // Compute next alarms
        long nextAlarm = 0;
        long now = System.currentTimeMillis();

        // Set the alarm to the selected time.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (repeat == 0) {
            // It is done.
            nextAlarm = calendar.getTimeInMillis();
            if (nextAlarm <= now) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                nextAlarm = calendar.getTimeInMillis();
            }
            //When we want to get the trigger times of schedule backup.
        } else {
            int day = 0;
            while (repeat != 0) {
                day++;
                long t = 0;
                if ((repeat & 1) > 0) {
                    // A weekday at or before now is moved one week ahead, and the earliest
                    // candidate wins. E.g. repeat 0b0100010 covers Monday and Friday and picks
                    // whichever comes first.
                    calendar.set(Calendar.DAY_OF_WEEK,day);
                    t = calendar.getTimeInMillis();
                    if (t <= now) {
                        t += AlarmManager.INTERVAL_DAY * 7;
                    }
                    if (DEBUG) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd (EEE),yyyy HH:mm");
                        MbrLogger.debug(TAG, "Trigger Time:" + simpleDateFormat.format(new Date(t)));
                    }
                    // Keep the earliest trigger time.
                    if (nextAlarm != 0)
                        nextAlarm = Math.min(t, nextAlarm);
                    else
                        nextAlarm = t;
                }
                repeat >>= 1;
            }
        }
        if (DEBUG) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd (EEE),yyyy HH:mm");
            MbrLogger.info(TAG, "Next Trigger Time:" + simpleDateFormat.format(new Date(nextAlarm)));
        }

        return nextAlarm;
    }

    /**
     * Returns a delay in milliseconds from now, or -1 for no reminder. base is the last backup
     * time, or the first launch time if no backup is recorded. Also stores the chosen period in
     * "remind_alarm_period".
     */
    private static synchronized long computeNextRemindDelay(Context context) {
        //If the last backup time is smaller than 1,we need to compute remind alarm after 14 days from first user launch application.
        long base = AppPreferences.getLong(context, "last_backup_time");
        if(base < 1)
        	base = AppPreferences.getLong(context, "first_launch_time");
        long nextTime;
        long now = System.currentTimeMillis();

        if (now < base) {
            nextTime = -1;
        } else {
        	//when this function is called, the base stands for the time after which the first reminder should be scheduled.
            String setting = AppPreferences.getString(context, "scheduled_remind_intervals");
            // "0" disables reminders and an empty string uses the default schedule. Anything else
            // is a comma list of day offsets from base. Entries that are non-positive or
            // unparsable are skipped, and the first offset still ahead of now wins, stored
            // negated. E.g. "3,7" with base 5 days ago gives 2 days. If every offset has passed,
            // -1 is returned. If no entry is valid, the default applies.
            if (setting != null) {
                //disabled
            	if(setting.equals("0"))
            		return -1;
            	//default
            	else if(setting.length() == 0){
            		//do nothing, just let it continue
            	}
            	//customized
            	else {
            		 String[] periods = setting.split(",");
                     List<Integer> days = new ArrayList<Integer>();
                     for (String period : periods) {
                         try {
                             int value = Integer.valueOf(period.trim());
                             if (value > 0) {
                                 days.add(value);
                             }
                         } catch (NumberFormatException e) {
                             e.printStackTrace();
                         }
                     }
                     if (days.size() > 0) {
                         for (int day : days) {
                             long target = base + (long) day * 24 * 60 * 60 * 1000;
                             if (target > now) {
                                 AppPreferences.putInt(context, "remind_alarm_period", -day);
                                 return target - now;
                             }
                         }
                         return -1;
                     }
            	}
            }
            // By default the first reminder comes 14 days after base and the stored period is 0.
            // After that, the reminder steps monthly from base and stores the number of months
            // added. E.g. a base 40 days ago takes two steps, giving about 20 days.
            if (now - base < 14 * 24 * 60 * 60 * 1000L) {
                nextTime = base + 1000L * 60 * 60 * 24 * 14;
                nextTime -= now;
                AppPreferences.putInt(context, "remind_alarm_period", 0);
            } else {
                int count = 0;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(base);
                while (true) {
                    calendar.add(Calendar.MONTH, 1);
                    long nextOneMonth = calendar.getTimeInMillis();
                    count++;
                    if (nextOneMonth >= now) {
                        nextTime = nextOneMonth - now;
                        break;
                    }
                }
                AppPreferences.putInt(context, "remind_alarm_period", count);
            }
        }

        return nextTime;
    }
}
