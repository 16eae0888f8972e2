/*
 * Holds product settings as static fields with built-in defaults and overwrites them from the
 * "product" asset when loadProductConfig runs. Each key=value line is matched case-insensitively
 * against the known keys, and unknown keys or lines with nothing before "=" are ignored. After
 * reading, whether or not it succeeded, the settings are pushed into the neutron library and its
 * session gets the device UUID as client id. Until loadProductConfig runs, the fields keep their
 * defaults.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelsavio.neutron.NeutronControl;
import com.pelsavio.neutron.NeutronSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProductConfig {
    public static String serverAddress = "#Service_Address#";
    public static boolean certificateCheckEnabled = true;
    public static String realm = "mbr";
    public static String key1Value = "==";
    public static boolean debugEnabled = false;
    public static boolean emailCheckEnabled = true;
    public static boolean forgotPasswordEnabled = false;

    private static void parseConfigLine(String line) {
        line = line.trim();

        if (line == null) {
            return;
        }

        int pos = line.indexOf("=");
        // pos <= 0 rejects lines with no "=" and lines that start with "=", so a key is never
        // empty.
        if (pos <= 0) {
            return;
        }

        // Splits at the first "=" only, so a value may itself contain "=". Spaces around "=" are
        // kept, so "realm = x" does not match the realm key.
        String[] strArray = {line.substring(0, pos), line.substring(pos + 1)};

        if (strArray[0].equalsIgnoreCase("realm")) {
            ProductConfig.realm = strArray[1];
        } else if (strArray[0].equalsIgnoreCase("server_address")) {
            ProductConfig.serverAddress = strArray[1];
        } else if (strArray[0].equalsIgnoreCase("enable_certificate_check")) {
            // Any value other than "true", in any case, turns the flag off.
            ProductConfig.certificateCheckEnabled = strArray[1].equalsIgnoreCase("true") ? true : false;
        } else if (strArray[0].equalsIgnoreCase("key1")) {
            ProductConfig.key1Value = strArray[1].trim();
        } else if (strArray[0].equalsIgnoreCase("debug")) {
            ProductConfig.debugEnabled = strArray[1].equalsIgnoreCase("true") ? true : false;
        } else if (strArray[0].equalsIgnoreCase("enable_email_check")) {
            ProductConfig.emailCheckEnabled = strArray[1].equalsIgnoreCase("true") ? true : false;
        } else if (strArray[0].equalsIgnoreCase("forgot_password")) {
            ProductConfig.forgotPasswordEnabled = strArray[1].equalsIgnoreCase("true") ? true : false;
        }
    }

    public static String getLicenseId() {
        return "YOUR_LICENSE_ID";
    }

    public static boolean loadProductConfig(Context context) {
        AssetManager am = context.getResources().getAssets();
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = am.open("product");
            reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                parseConfigLine(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // false means the asset could not be opened or read. Fields parsed before the error
            // keep their new values.
            return false;
        } finally {
            // This block runs even when reading failed, so the neutron setup below still happens,
            // using the defaults.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            /* Pass the debug flag on to the neutron library */
            NeutronControl.setLogEnabled(ProductConfig.debugEnabled);

            /* Turn off certificate checking when the product config disables it */
            if (!ProductConfig.certificateCheckEnabled) {
                NeutronControl.allowAllSsl();
            }

            /* The neutron session identifies this client by the device UUID */
            NeutronSession.getInstance().clientId = DeviceUtil.getUuid(context);
        }

        return true;
    }
}
