/*
 * Wraps one private SharedPreferences file with typed getters and setters, plus fixed defaults for
 * the backup, restore and schedule settings. The preferences object is created lazily from the
 * application context on first use and then cached for the process, so any Context may be passed.
 * Account and password are stored encrypted through CryptoHelper and decrypted on read, while
 * other values are stored as given. Every write uses commit, so it finishes synchronously before
 * the method returns.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanvovex.privatebackup.b.DataType;

public class AppPreferences {
    /**
     * Shared by every method and assigned only inside the synchronized getPreferences.
     */
    private static SharedPreferences preferences = null;

    public static String getAccount(Context context) {
        // When no account has been saved, getString yields null and that null is what reaches
        // decrypt.
        return CryptoHelper.decrypt("YOUR_ENCRYPTION_KEY", getPreferences(context).getString("account", null));
    }

    public static void setAccount(Context context, String account) {
        getPreferences(context).edit().putString("account", CryptoHelper.encrypt("YOUR_ENCRYPTION_KEY", account)).commit();
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static String getPassword(Context context) {
        return CryptoHelper.decrypt("YOUR_ENCRYPTION_KEY", getPreferences(context).getString("password", null));
    }

    public static void setPassword(Context context, String password) {
        getPreferences(context).edit().putString("password", CryptoHelper.encrypt("YOUR_ENCRYPTION_KEY", password)).commit();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static boolean isFirstBackup(Context context) {
        return getPreferences(context).getBoolean("first_backup", true);
    }

    public static int getBackupItems(Context context) {
        // With nothing stored, the default mask is recomputed from DataType on every call and is
        // never written back.
        return getPreferences(context).getInt("backup_items", DataType.getAvailableMask(context));
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static int getRestoreItems(Context context) {
        return getPreferences(context).getInt("restore_items", DataType.getAvailableMask(context));
    }

    public static long getLong(Context context, String key) {
        // Missing keys give -1 from getLong and getInt, false from getBoolean and null from
        // getString.
        return getPreferences(context).getLong(key, -1);
    }

    public static int getScheduleBackupItems(Context context) {
        // Unlike the backup and restore items, the scheduled set defaults to 0, with no bits set.
        return getPreferences(context).getInt("schedule_backup_items", 0);
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, -1);
    }

    /**
     * Reads the account before clearing because clear wipes it too. The account is then written
     * back, encrypted again, and first_launch_time is set to now. Every other key returns to its
     * default, including key_uuid stored by DeviceUtil.
     */
    public static void resetPreferences(Context context) {
        String account = getAccount(context);
        getPreferences(context).edit().clear().commit();
        setAccount(context, account);
        putLong(context, "first_launch_time", System.currentTimeMillis());
    }

    public static int getScheduledBackupHour(Context context) {
        // Together with the minute default below, an unsaved schedule time reads as 08:00.
        return getPreferences(context).getInt("scheduled_backup_hourOfDay",
                8);
    }

    public static int getScheduledBackupMinute(Context context) {
        return getPreferences(context).getInt("scheduled_backup_minute", 0);
    }

    public static int getScheduledBackupRepeatDays(Context context) {
        // 127 has its low seven bits all set, binary 1111111.
        return getPreferences(context).getInt("scheduled_backup_repeat_days",
                127);
    }

    public static boolean isBackupOnWifi(Context context) {
        return getPreferences(context).getBoolean("backup_on_wifi", true);
    }

    public static boolean isBackupOnPower(Context context) {
        return getPreferences(context).getBoolean("backup_on_power", true);
    }

    public static boolean isBackupOnRoaming(Context context) {
        return getPreferences(context).getBoolean("backup_on_roaming", true);
    }

    public static String getRestorePath(Context context) {
        // With no saved path, the default is the public Downloads directory, resolved again on
        // each call.
        return getPreferences(context).getString("restore_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    /**
     * Synchronized so that two threads cannot both see null and each create an instance. Only the
     * first context passed matters, and its application context is used so that no Activity is
     * held.
     */
    private static synchronized SharedPreferences getPreferences(Context context) {
        if (AppPreferences.preferences == null) {
            AppPreferences.preferences = context.getApplicationContext().getSharedPreferences("mbr_preference", Context.MODE_PRIVATE);
        }
        return AppPreferences.preferences;
    }
}
