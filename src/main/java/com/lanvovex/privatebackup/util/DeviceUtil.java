/*
 * Derives a device identifier and a hashed UUID for this install. getDeviceId takes the telephony
 * device id, falls back to a value built from the Wi-Fi MAC address, and normalizes the result to
 * exactly 15 characters. getUuid hashes that identifier with MD5 once and caches the hex string in
 * preferences under key_uuid, so later calls skip the device lookup.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	private static final String TAG = DeviceUtil.class.getSimpleName();

	public static String getDeviceId(Context context) {
		String deviceID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		MbrLogger.debug(TAG, "Device Id(IMEI) : " + deviceID);
		if (isEmpty(deviceID)) {
			MbrLogger.warn(TAG, "getDeviceID is NULL");
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm.getConnectionInfo();

			String macAddr = wifiInfo == null ? null : wifiInfo.getMacAddress();

			if (macAddr != null) {
				// Reached only when the telephony id is null or empty and a MAC address is
				// reported.
				deviceID = assembleImei(macAddr);
			}
		}
		return normalizeImei(deviceID);
	}

	public static boolean isEmpty(String str) {
		return (str == null || str.equals("")) ? true : false;
	}

	public static String getUuid(Context context) {
		String uuid = AppPreferences.getString(context, "key_uuid");
		if (isEmpty(uuid)) {
			String deviceID = getDeviceId(context);
			// If no id can be found, nothing is cached and null is returned, so the next call
			// tries again.
			if (deviceID != null) {
				uuid = HashUtil.hash(deviceID, "MD5");

				AppPreferences.putString(context, "key_uuid", uuid);
			}
		}

		return uuid;
	}

	private static String assembleImei(String macAddr) {
		if (isEmpty(macAddr)) {
			// No need to translate.
			return null;
		}
		String[] symbols;
		if (macAddr.contains(":")) {
			symbols = macAddr.split(":");
		} else if (macAddr.contains(".")) {
			symbols = macAddr.split("\\.");
		} else {
			// A MAC address in any other format gives null, which normalizeImei passes through
			// unchanged.
			symbols = null;
		}
		String imeiStr = null;
		if (symbols != null) {
			StringBuilder sb = new StringBuilder(15);
			// Reverses the order of the groups, not of the characters. "aa:bb:cc:dd:ee:ff" becomes
			// "ffeeddccbbaa", and the appended "000" brings it to 15 characters.
			for (int i = symbols.length - 1; i >= 0; i--) {
				sb.append(symbols[i]);
			}
			imeiStr = sb.append("000").toString();
			MbrLogger.debug(TAG, "asseble imei : " + imeiStr);
		}
		return imeiStr;
	}

	private static String replaceLetters(String target) {
		// Letters a to f are kept, so hex digits survive and every other letter becomes 0.
		return target.replaceAll("[g-zG-Z]", "0");
	}

	private static String normalizeImei(String target) {
		String checkedDeviceID = null;
		if (isEmpty(target)) {
			// No need to translate.
		} else {
			StringBuilder sb;
			checkedDeviceID = replaceLetters(target);

			int deviceIDLen = checkedDeviceID.length();
			// Short ids are left-padded with zeros, so "12345" becomes "000000000012345".
			if (deviceIDLen < 15) {
				sb = new StringBuilder(15);
				for (int i = 0; i < (15 - deviceIDLen); i++) {
					sb.append('0');
				}
				checkedDeviceID = sb.append(checkedDeviceID).toString();
				MbrLogger.debug(TAG, "imei = " + checkedDeviceID + " imeiStr = " + sb);
			} else if (deviceIDLen >= 16) {
				MbrLogger.debug(TAG, "imei = " + checkedDeviceID);
				checkedDeviceID = checkedDeviceID.substring(0, 15); // Truncated to 15 characters.
			} // deviceIDLen == 15, no need to translate.
			MbrLogger.debug(TAG, "checkedDeviceID = " + checkedDeviceID);
		}

		return checkedDeviceID;
	}
}
