/*
 * Moves SMS messages between the device's SMS provider and the backup code, and looks up contact
 * names for phone numbers. The static block picks the provider URIs once, by platform level.
 * querySms returns a cursor whose column order (address, date, body, type) is the order that
 * cursorToValues reads by position, so the two are used as a pair. insertSms adds one received
 * message as unread inbox mail. applySmsBatch runs prepared provider operations in one batch.
 */
package com.lanvovex.privatebackup.provider;

import android.annotation.SuppressLint;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Sent;
import android.telephony.SmsMessage;
import android.text.format.DateUtils;

import java.util.ArrayList;

/**
 * smsprovider
 */
@SuppressLint("NewApi")
public class SmsHelper {

	/**
	 * Set once in the static block below: the platform constant on KitKat and later, and a parsed
	 * content URI on older releases; every query and insert in this class goes through it.
	 */
	public static Uri SMS_URI;

	public static Uri SENT_SMS_URI;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SMS_URI = Sms.CONTENT_URI;
			SENT_SMS_URI = Sent.CONTENT_URI;
		} else {
			SMS_URI = Uri.parse("content://sms");
			SENT_SMS_URI = Uri.parse("content://sms/sent");
		}
	}

	/**
	 * Reads columns by index rather than by name, so the cursor must already sit on a row of a
	 * cursor laid out as querySms lays it out; a null cursor gives null.
	 */
	public static ContentValues cursorToValues(Cursor cursor) {
		if (null != cursor) {
			ContentValues values = new ContentValues();
			values.put(Sms.ADDRESS, cursor.getString(0));
			long date = cursor.getLong(1);
			// Converts the stored milliseconds to seconds by integer division, so the fraction is
			// dropped: 5,123 ms becomes 5.
			values.put(Sms.DATE, date / DateUtils.SECOND_IN_MILLIS);
			values.put(Sms.BODY, cursor.getString(2));
			values.put(Sms.TYPE, cursor.getInt(3));
			return values;
		}
		return null;
	}

	public static Cursor querySms(Context context) {
		Cursor cursor = null;
		if (null != context) {
			try {
				String columns[] = new String[] { Sms.ADDRESS, Sms.DATE,
						Sms.BODY, Sms.TYPE };
				// The selection keeps types up to MESSAGE_TYPE_SENT (0 all, 1 inbox, 2 sent) and
				// orders rows by _ID ascending; a SQLiteException leaves the result null, and the
				// caller owns and must close any cursor returned.
				cursor = context.getContentResolver().query(SMS_URI, columns,
						Sms.TYPE + " <= " + Sms.MESSAGE_TYPE_SENT, null,
						Sms._ID);
			} catch (SQLiteException se) {
				se.printStackTrace();
			}
		}
		return cursor;
	}

	/**
	 * Stores the message (sender from sms, text from body) as unread inbox mail, stamped with the
	 * current time rather than the message's own timestamp.
	 */
	public static Uri insertSms(Context context, SmsMessage sms, String body) {
		ContentValues values = new ContentValues();
		values.put(Sms.ADDRESS, sms.getOriginatingAddress());
		values.put(Sms.BODY, body);
		values.put(Sms.DATE, System.currentTimeMillis());
		values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
		values.put(Sms.READ, 0);
		return context.getContentResolver().insert(SMS_URI, values);
	}

	/**
	 * Appends the number to the PhoneLookup filter URI and returns the first match's display name,
	 * or null when the cursor is null or empty; the cursor is closed here in both of those cases.
	 */
	public static String lookupContactName(Context context, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				phoneNumber);
		String[] projection = new String[] { PhoneLookup.DISPLAY_NAME };
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri, // URI
				projection, // projection: name
				null, // selection: condition
				null, // selection args: condition argument
				null // sortOrder
		);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor
						.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Applies the operations under the "sms" authority; returns null when the context is null or
	 * the batch throws, otherwise one result per operation in the same order.
	 */
	public static ContentProviderResult[] applySmsBatch(Context context,
			ArrayList operations) {
		ContentProviderResult[] results = null;
		if (null != context) {
			try {
				results = context.getContentResolver().applyBatch(
						"sms", operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		return results;
	}
}
