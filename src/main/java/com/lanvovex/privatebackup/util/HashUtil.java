/*
 * Hashes strings with a named MessageDigest algorithm, renders digests as lowercase hex, and
 * builds a signature over selected ContentValues. Failures are logged and reported as a null
 * result rather than thrown.
 */
package com.lanvovex.privatebackup.util;

import android.content.ContentValues;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    private static final String TAG = HashUtil.class.getSimpleName();

    public static String signValues(ContentValues values, String[] signKeys) {
        StringBuilder sb = new StringBuilder();
        for (String key : signKeys) {
            // Builds "k1=v1 k2=v2" in signKeys order, and a key with no value is written as
            // "k=null".
            sb.append(key + "=" + values.getAsString(key) + " ");
        }

        // Drops the trailing space. An empty signKeys array leaves the builder empty, so this call
        // throws.
        sb.deleteCharAt(sb.length() - 1);
        return CryptoHelper.md5Hex(sb.toString());
    }

    public static String hash(String src, String encName) {
        if (src == null) {
            Log.e(TAG, "src is null");
            return null;
        }
        // getBytes uses the platform's default charset.
        byte[] byteArray = src.getBytes();
        String result = null;
        try {
            if (encName != null && !encName.equals("")) {
                MessageDigest md = MessageDigest.getInstance(encName);
                md.update(byteArray);
                result = toHex(md.digest());
                if ((result == null) || (result.length() == 0)) {
                    Log.e(TAG, "result is null");
                }
            } else {
                Log.e(TAG, "encName is null");
            }
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "" + ex);
        }
        return result;
    }

    public static String toHex(byte[] bytearray) {
        String result = "";
        String stmp = "";
        for (int n = 0; n < bytearray.length; ++n) {
            // Masking with 0xFF stops negative bytes from sign-extending. Single-digit values get
            // a leading zero, so 0x0A becomes "0a" and every byte gives exactly two characters.
            stmp = Integer.toHexString(bytearray[n] & 0xFF);
            if (stmp.length() == 1) {
                result += "0";
            }
            result += (stmp);
        }
        return result;
    }
}
