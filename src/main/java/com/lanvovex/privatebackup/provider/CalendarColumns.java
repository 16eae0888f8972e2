/*
 * Chooses, once when the class loads, which calendar provider column names to use: the prefixed
 * names on Ice Cream Sandwich and later, the older names before it.
 */
package com.lanvovex.privatebackup.provider;

import android.os.Build;

public class CalendarColumns {
	/**
	 * CalendarHelper builds its calendar projection, its account lookup and its sync URI from
	 * these values, so changing one here changes all three.
	 */
	public static final String accountNameKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "account_name" : "_sync_account";
	public static final String accountTypeKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "account_type" : "_sync_account_type";
	public static final String calendarDisplayNameKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "calendar_displayName"
			: "displayName";
	public static final String calendarColorKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "calendar_color" : "color";
	public static final String calendarAccessLevelKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "calendar_access_level"
			: "access_level";
	public static final String calendarTimezoneKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "calendar_timezone" : "timezone";
}
