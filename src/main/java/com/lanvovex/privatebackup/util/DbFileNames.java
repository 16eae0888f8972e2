/*
 * Builds and parses the underscore-separated names used for backup database files and device
 * names, and places cache files under a per-account folder. buildDbFileName writes
 * version_revision_count_TYPE.db, and the parseXxxInt methods read those numeric fields back when
 * a name has more than three fields. parseFirstField, parseSecondField and parseDisplayName treat
 * a name as two fields followed by a display name that may itself contain underscores.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.lanvovex.privatebackup.b.DataType;

public class DbFileNames {
    public static String getCacheFilePath(Context context, String path) {
        // The result is cacheDir/<account>/path, with the account decrypted from AppPreferences on
        // each call.
        return context.getCacheDir().getAbsolutePath() + "/" + AppPreferences.getAccount(context) + "/" +path;
    }

    public static String getCacheDbName(DataType dataType) {
        return dataType.name() + "_cache" + ".db";
    }

    public static String buildDbFileName(DataType dataType, int version, int revision, int count) {
        // For example, version 3, revision 1, count 42 and type X give 3_1_42_X.db.
        return version + "_" + revision + "_" + count + "_" + dataType.name() + ".db";
    }

    public static String parseFirstField(String path) {
        String first = "";
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("_");
            // A name with fewer than three fields yields the empty string, not null.
            if (split.length >= 3) {
                first = split[0];
            }
        }
        return first;
    }

    public static String buildAndroidName(String uuid, String deviceName) {
        return "Android" + "_" + uuid + "_" + deviceName;
    }

    public static String parseSecondField(String path) {
        String second = "";
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("_");
            if (split.length >= 3) {
                second = split[1];
            }
        }
        return second;
    }

    public static String parseDisplayName(String path) {
        String displayName = "";
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("_");
            if (split.length == 3) {
                // Html.fromHtml turns escaped entities in the name back into plain text.
                displayName = Html.fromHtml(split[2]).toString();

            } else if (split.length > 3) {
                // the display name itself contains underscores
                int firstFieldLen = split[0].length();
                // Skips the first two fields and the two underscores after them. For
                // "a_bb_my_name" that is 1 + 2 + 2 = 5, so the display name is "my_name".
                int displayNameIndex = firstFieldLen + split[1].length() + 2;
                displayName = Html.fromHtml(path.substring(displayNameIndex)).toString();
            }
        }
        return displayName;
    }

    public static String toCopyName(String fileName) {
        // Replaces every ".db" in the name, not only the suffix.
        return fileName.replace(".db", "_copy.db");
    }

    public static int parseFirstInt(String path) {
        int firstInt = -1;
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("_");
            // Requires more than three fields, so a bare a_b_c name gives -1. A non-numeric field
            // throws NumberFormatException.
            if (split.length > 3) {
                firstInt = Integer.parseInt(split[0]);
            }
        }
        return firstInt;
    }

    public static int parseSecondInt(String path) {
        int secondInt = -1;
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("_");
            if (split.length > 3) {
                secondInt = Integer.parseInt(split[1]);
            }
        }
        return secondInt;
    }

    public static int parseThirdInt(String path) {
        // When the name has three or fewer fields, this returns 0 rather than -1.
        int thirdInt = 0;
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("_");
            if (split.length > 3) {
                thirdInt = Integer.parseInt(split[2]);
            }
        }
        return thirdInt;
    }
}
