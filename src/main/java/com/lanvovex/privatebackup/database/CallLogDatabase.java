/*
 * Keeps backed-up call log entries in one common table, each tagged with a hash that existsHash
 * and findIdByHash look up through hash_index. New entries are queued with queueInsert and written
 * in transactions of 200 under this object's lock, so flush must be called at the end to write the
 * remainder. buildCallLogOperation turns a stored row back into an insert for the device call log.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

import java.util.ArrayList;

public class CallLogDatabase extends SQLiteOpenHelper {
	
	private ArrayList<ContentValues> pendingInserts = new ArrayList<ContentValues>(); 
	private SQLiteDatabase database;

	public CallLogDatabase(Context context, String name, int version) {
		super(context, name, null, version);
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Because hash is NOT NULL, a queued row without one makes insert return -1 and is
		// dropped, while the rest of the batch commits.
		database.execSQL("CREATE TABLE IF NOT EXISTS common (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, date INTEGER, duration INTEGER, type INTEGER, hash TEXT NOT NULL);");
		database.execSQL("CREATE INDEX IF NOT EXISTS hash_index ON common (hash);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
	}
	
	private void flushInserts()
	{
		// This method is not synchronized itself; only queueInsert and flush call it, and both
		// hold this object's lock while doing so.
		database.beginTransaction();
		try
		{
			for(ContentValues cv : pendingInserts)
			{
				database.insert("common", null, cv);
			}
			pendingInserts.clear();
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public int countCommon()
	{
		Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM common", null);
		int count=0;
		if(cursor.moveToFirst())
		{
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	public ContentProviderOperation buildCallLogOperation(long id) {
		Cursor cursor = database.rawQuery("SELECT name,number,date,duration,type FROM common WHERE id=?", new String[]{String.valueOf(id)});
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI);
		// An unknown id still yields an insert operation, just with no call values set.
		if(cursor.moveToFirst())
		{
			builder.withValue(CallLog.Calls.CACHED_NAME, cursor.getString(0));
			builder.withValue(CallLog.Calls.NUMBER, cursor.getString(1));
			// stored in seconds, the call log expects milliseconds
			builder.withValue(CallLog.Calls.DATE, cursor.getLong(2)*1000);
			builder.withValue(CallLog.Calls.DURATION, cursor.getLong(3));
			builder.withValue(CallLog.Calls.TYPE, cursor.getInt(4));
		}
		// Yielding lets the provider end and restart its transaction after this operation, so a
		// long batch of restores does not hold the database for its whole run.
		builder.withYieldAllowed(true);
		cursor.close();
		return builder.build();
	}

	public void queueInsert(ContentValues values)
	{
	  synchronized(this)
	  {
		 pendingInserts.add(values);
		 if(pendingInserts.size() >= 200)
		 {
			 flushInserts();
		 }
	  }
	}

	public boolean existsHash(String hash) {
		Cursor cursor = database.rawQuery("SELECT id FROM common WHERE hash=?", new String[]{hash});
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	public long findIdByHash(String hash) {
		Cursor cursor = database.rawQuery("SELECT id FROM common WHERE hash=?", new String[]{hash});
		long id=-1;
		if(cursor.moveToFirst())
		{
			id = cursor.getLong(0);
		}
		cursor.close();
		return id;
	}

	public void flush() {
		synchronized(this)
		{
			if(pendingInserts.size() > 0)
			{
				flushInserts();
			}
		}
	}

	public Cursor queryIds() {
		return database.rawQuery("SELECT id FROM common", null);
	}

}
