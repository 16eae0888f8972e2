/*
 * Reads the file in 8192-byte chunks into one MessageDigest, then formats the digest as hex.
 */
package com.pelsavio.neutron.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Returns the lower-case hex MD5 of the file's content, or null when it cannot be read.
     */
    public static String md5ByFile(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at end of file. A 0-byte file never enters the loop and still
            // yields the 32-character digest of empty input.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops sign extension, so byte -1 gives "ff" rather than a
                // negative number. %02x pads a small byte, so 10 gives "0a", and 16 bytes always
                // give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike. A failed close is ignored, so it never replaces
            // the result already being returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
