/*
 * Reports free space on internal and external storage, checks that the restore folder can be
 * written, and finds the external SD card mount. Free space is given in units of 1024 bytes, and
 * external free space is -1 when external storage is not mounted. The SD card path is looked up
 * once, when the class loads and the eager singleton is built, and isExternalSdcardMounted then
 * searches /proc/mounts for it.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class StorageUtil {
    private static final String TAG = StorageUtil.class.getSimpleName();

    /**
     * Divisor used by getAvailableSpace, so 10,485,760 free bytes are reported as 10240.
     */
    private static int bytesPerUnit = 1024;

    /**
     * Set only by the constructor, and it stays at "/mnt/sdcard" when vold.fstab cannot be read.
     */
    private static String mExtSdcardPath = null;

    // Created eagerly so that the constructor looks up the external SD card path.
    private static final StorageUtil instance = new StorageUtil();

    private StorageUtil() {
        mExtSdcardPath = findExternalSdcardPath();
        if (mExtSdcardPath != null) {
            Log.d(TAG, "mExtSdcardPath : " + mExtSdcardPath);
        } else {
            Log.e(TAG, "mExtSdcardPath == null");
        }
    }

    public static long getInternalFreeSpace() {
        File dataDir = Environment.getDataDirectory();
        String path = dataDir.getPath();
        return getAvailableSpace(path);
    }

    private static long getAvailableSpace(String path) {
        long size = getAvailableBytes(path);
        return size / bytesPerUnit;
    }

    public static boolean hasWritableRestorePath(Context context) {
        File path = new File(AppPreferences.getRestorePath(context));
        if (!path.exists()) {
            // mkdir creates only the last folder, so a missing parent folder makes this return
            // false.
            if (!path.mkdir()) {
                return false;
            }
        }
        return path.canWrite();
    }

    public static long getExternalFreeSpace() {
        String path = getExternalStoragePath();
        return isExternalStorageMounted() ? getAvailableSpace(path) : -1;
    }

    private static long getAvailableBytes(String path) {
        StatFs stat = new StatFs(path);
        // Block count times block size is computed in long, so large volumes do not overflow int
        // arithmetic.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalSdcardMounted() {
        File file = new File("/proc/mounts");
        FileReader fr = null;
        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedReader br = null;
        String lineStr = null;
        boolean foundExtSdcard = false;

        try {
            if (fr != null) {
                br = new BufferedReader(fr, 1024);
                while ((lineStr = br.readLine()) != null) {
                    // A plain substring test, so any mount line containing the path anywhere
                    // counts as a match.
                    if (lineStr.contains(mExtSdcardPath)) {
                        Log.i(TAG, lineStr);
                        foundExtSdcard = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return foundExtSdcard;
    }

    public static String getExternalStoragePath() {
        // Returns the primary external storage path, not the SD card path found by
        // findExternalSdcardPath.
        String extMnt = Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.i(TAG, "getExternalSdcardPath: " + extMnt + " Build.BRAND:" + Build.BRAND);
        return extMnt;
    }

    private static String findExternalSdcardPath() {
        String extMnt = "/mnt/sdcard";
        File file = new File("/system/etc/vold.fstab");
        FileReader fr = null;
        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedReader br = null;
        String lineStr = null;
        try {
            if (fr != null) {
                br = new BufferedReader(fr, 1024);
                while ((lineStr = br.readLine()) != null) {
                    if (lineStr.startsWith("dev_mount")) {
                        // Takes the third whitespace-separated field of the dev_mount line as the
                        // mount point.
                        String[] fld = lineStr.split("\\s+");
                        extMnt = fld[2];
                        // Stops at the first entry whose mount point differs from primary external
                        // storage. If every entry matches it, the last one read is kept.
                        if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(extMnt)) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return extMnt;
    }
}
