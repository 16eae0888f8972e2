/*
 * Reads the device call log and writes entries back through batched provider operations.
 * queryCallLog returns rows in a fixed five-column order sorted by _ID, and cursorToCallLogValues
 * turns the current row into values. applyCallLogBatch runs a prepared operation list against the
 * call log authority.
 */
package com.lanvovex.privatebackup.provider;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;
import android.provider.CallLog;

import java.util.ArrayList;

public class CallLogHelper {

	public static Cursor queryCallLog(Context context) {
		Cursor cursor = null;

		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			try {
				String[] projection = new String[] {
			            CallLog.Calls.CACHED_NAME,
			            CallLog.Calls.NUMBER,
			            CallLog.Calls.DATE,
			            CallLog.Calls.DURATION,
			            CallLog.Calls.TYPE
			    };
				
				// Returns null when the context is null or the query throws SQLiteException.
				cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null,
						CallLog.Calls._ID);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}

	/**
	 * Indices follow queryCallLog's projection, and CACHED_NAME at index 0 is not copied. DATE is
	 * divided by 1000, turning milliseconds into whole seconds: 1234567 becomes 1234.
	 */
	public static ContentValues cursorToCallLogValues(Cursor cursor) {
		ContentValues contentValues = null;
		if (cursor != null) {
			contentValues = new ContentValues();
			contentValues.put(CallLog.Calls.NUMBER, cursor.getString(1));
			contentValues.put(CallLog.Calls.DATE, cursor.getLong(2)/1000);
			contentValues.put(CallLog.Calls.DURATION, cursor.getLong(3));
			contentValues.put(CallLog.Calls.TYPE, cursor.getInt(4));
		}

		return contentValues;
	}
	
	public static ContentProviderResult[] applyCallLogBatch(Context context, ArrayList contentProviderOperations) {
		ContentProviderResult[] contentProviderResults = null;
		if (context != null) {
			try {
				ContentResolver contentResolver = context.getContentResolver();
				// A null result means the context was null or the batch failed with a remote or
				// operation error.
				contentProviderResults = contentResolver.applyBatch(CallLog.AUTHORITY, contentProviderOperations);					
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}			
		}
		return contentProviderResults;
	}
}
