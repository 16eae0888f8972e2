/*
 * Keeps a table of ids, each with a hit flag that starts at 0, and batches writes to it. Inserts
 * and hit marks go into two in-memory queues guarded by this object's lock, and each queue is
 * written in one transaction when it reaches 200 entries or when flushInserts or flushHits is
 * called. Callers must call those flush methods at the end, or the last partial batch stays in
 * memory. Inserts should be flushed before hits for the same ids, because an update on an id not
 * yet in the table matches no row.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class CacheDatabase extends SQLiteOpenHelper {
	
	private ArrayList<ContentValues> pendingInserts = new ArrayList<ContentValues>();
	private ArrayList<Long> pendingHits = new ArrayList<Long>();
	private SQLiteDatabase database;
	
	public CacheDatabase(Context context, String name, int version)
	{
		super(context, name, null, version);
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS cache (id INTEGER PRIMARY KEY, hit INTEGER NOT NULL DEFAULT 0);");
		database.execSQL("CREATE INDEX IF NOT EXISTS hit_index ON cache (hit);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
	}
	
	// what == 0 writes the queued inserts, any other value marks the queued ids as hit
	private void flush(int what)
	{
		 // This method takes no lock itself; every caller holds this object's lock, so the queue
		 // being written cannot change during the loop.
		 database.beginTransaction();
		 try
		 {
			 if(0 == what)
			 {
				 for(ContentValues cv : pendingInserts)
				 {
					 // A duplicate id makes insert return -1 and skip that row, while the rest of
					 // the batch still commits.
					 database.insert("cache", null, cv);
				 }
				 pendingInserts.clear();
			 }else
			 {
				 ContentValues values = new ContentValues(1);
				 values.put("hit", 1);
				 for(Long id : pendingHits)
				 {
					 database.update("cache", values, "id=?", new String[]{String.valueOf(id)});
				 }
				 pendingHits.clear();
			 }
			 database.setTransactionSuccessful();
		 }
		 finally
		 {
			 database.endTransaction();
		 }
	}
	
	public Cursor getUnhitIds()
	{
		return database.rawQuery("SELECT id FROM cache WHERE hit=0", null);
	}
	
	public void markHit(long id)
	{
	  synchronized(this)
	  {
		 pendingHits.add(id);
		 if(pendingHits.size() >= 200)
		 {
			 flush(1);
		 }
	  }
	}
	
	public void queueInsert(ContentValues values)
	{
	  synchronized(this)
	  {
		 pendingInserts.add(values);
		 if(pendingInserts.size() >= 200)
		 {
			 flush(0);
		 }
	  }
	}
	
	public void importIds(Cursor cursor)
	{
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				ContentValues cv = new ContentValues(1);
				cv.put("id", cursor.getLong(0));
				queueInsert(cv);
			}
			flushInserts();
			cursor.close();
		}
	}
	
	public void flushInserts()
	{
	  synchronized(this)
	  {
		 if(pendingInserts.size() > 0)
		 {
			 flush(0);
		 }
	  }
	}

	public void flushHits()
	{
	  synchronized(this)
	  {
		 if(pendingHits.size() > 0)
		 {
			 flush(1);
		 }
	  }
	}
}
