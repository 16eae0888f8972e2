/*
 * Stores a calendar backup in SQLite. The common table holds portable event fields, and the
 * android_calendar, android_event, android_reminder and android_attendee tables mirror the
 * platform calendar's columns. Calendar rows and single event rows are written at once through
 * insertCalendar, updateCalendar and insertEventRow. Other rows are queued per table with queueRow
 * and written in transactions of 100, so callers must call flushAll or flushIfPending afterwards
 * to write the remainder. The read methods turn rows back into ContentValues keyed by column names
 * chosen by SDK level, and deleteEvents removes an event together with its reminders and
 * attendees.
 */
package com.lanvovex.privatebackup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.lanvovex.privatebackup.provider.CalendarHelper;

import java.util.ArrayList;

public class CalendarDatabase extends SQLiteOpenHelper {

	/**
	 * These are the columns getEvent reads back, and the list depends on the running SDK level.
	 * Below Ice Cream Sandwich it has 22 entries, leaving out columns such as eventColor,
	 * accessLevel and customAppUri even though the table stores them. The hash column is not
	 * returned at any level.
	 */
	private static final String[] eventColumns = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new String[]{"id",
		                            	"calendar_id", "organizer", "title", "eventLocation", "description", "eventColor",
		                            	"dtstart", "dtend", "eventTimezone", "duration", "allDay", "rrule", "rdate",
		                            	"exrule", "exdate", "original_id", "original_sync_id", "originalInstanceTime",
		                            	"originalAllDay", "accessLevel", "availability", "guestsCanModify", "guestsCanInviteOthers",
		                            	"guestsCanSeeGuests", "customAppPackage", "customAppUri", "hasAlarm", "hasAttendeeData"} :
		                       Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new String[]{"id",
		                            	"calendar_id", "organizer", "title", "eventLocation", "description", "eventColor",
		                            	"dtstart", "dtend", "eventTimezone", "duration", "allDay", "rrule", "rdate",
		                            	"exrule", "exdate", "original_id", "original_sync_id", "originalInstanceTime",
		                            	"originalAllDay", "accessLevel", "availability", "guestsCanModify", "guestsCanInviteOthers",
		                            	"guestsCanSeeGuests", "hasAlarm", "hasAttendeeData"} :
		                       new String[]{"id",
		                            	"calendar_id", "organizer", "title", "eventLocation", "description", "dtstart",
		                            	"dtend", "eventTimezone", "duration", "allDay", "rrule", "rdate",
		                            	"exrule", "exdate", "originalInstanceTime",
		                            	"originalAllDay", "guestsCanModify", "guestsCanInviteOthers",
		                            	"guestsCanSeeGuests", "hasAlarm", "hasAttendeeData"};
		
	// columns of the common table, read in parallel with commonKeys
	private static final String[] commonColumns = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new String[]{"title", "all_day", "dtstart", "dtend",
		"alarm", "event_location", "description", "rrule", "event_timezone"} :
			                                      Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? new String[]{"title", "all_day", "availability", "dtstart", "dtend",
		"alarm", "event_location", "description", "rrule", "event_timezone"} :
		                                          new String[]{"title", "all_day", "availability", "dtstart", "dtend",
		                                        		"alarm", "event_location", "description", "rrule", "event_timezone", "custom_app_uri"};
		
	/**
	 * getCommonEvent returns each column of commonColumns under the key at the same index, so the
	 * two arrays must keep the same length and order on each SDK branch (9, 10 or 11 entries). For
	 * example, index 1 reads all_day and returns it as allDay.
	 */
	private static final String[] commonKeys = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new String[]{"title", "allDay", "dtstart", "dtend",
		"alarm", "eventLocation", "description", "rrule", "eventTimezone"} :
			                          Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? new String[]{"title", "allDay", "availability", "dtstart", "dtend",
		                                        		"alarm", "eventLocation", "description", "rrule", "eventTimezone"} :
		                                          new String[]{"title", "allDay", "availability", "dtstart", "dtend",
		                                        		"alarm", "eventLocation", "description", "rrule", "eventTimezone", "customAppUri"};
		
	/**
	 * Holds one queue per table index from 0 to 3, created in the constructor. Any other index
	 * passed to queueRow or flushIfPending throws IndexOutOfBoundsException from ArrayList.get
	 * before anything is written.
	 */
	private ArrayList<ArrayList<ContentValues>> pendingByTable = new ArrayList<ArrayList<ContentValues>>(4);
	private SQLiteDatabase database;
	
	// tableIndex: 0 = android_event, 1 = android_reminder, 2 = android_attendee, otherwise common
	private void flushTable(int tableIndex)
	{
		database.beginTransaction();
		// Callers look up pendingByTable before calling here, so only indexes 0 to 3 arrive, and
		// the common table is reached through index 3.
		String dbTableName = ((0 == tableIndex) ? "android_event" : ((1 == tableIndex) ? "android_reminder" : ((2 == tableIndex) ? "android_attendee" : "common")));
		try
		{
			ArrayList<ContentValues> entries = pendingByTable.get(tableIndex);
			for(ContentValues cv : entries)
			{
				database.insert(dbTableName, null, cv);
			}
			entries.clear();
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}
	
	public CalendarDatabase(Context context, String name, int version)
	{
		super(context, name, null, version);
		// The four queues must exist before any queueRow call. getWritableDatabase then opens the
		// file and runs onCreate when the file is first created.
		for(int i=0;i<4;i++)
		{
			pendingByTable.add(new ArrayList<ContentValues>());
		}
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS common (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, title TEXT, all_day INTEGER, availability INTEGER, dtstart INTEGER, dtend INTEGER, alarm TEXT, event_location TEXT, description TEXT, rrule TEXT, rdtend INTEGER, event_timezone TEXT, custom_app_uri TEXT);");
		database.execSQL("CREATE TABLE IF NOT EXISTS android_calendar (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account_name TEXT, account_type TEXT, calendar_displayName TEXT, calendar_color TEXT, calendar_access_level TEXT, calendar_time_zone TEXT, ownerAccount TEXT);");
		database.execSQL("CREATE TABLE IF NOT EXISTS android_event (id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id TEXT, organizer TEXT, title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, duration INTEGER, allDay INTEGER, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id TEXT, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, accessLevel INTEGER, availability INTEGER, guestsCanModify INTEGER, guestsCanInviteOthers INTEGER, guestsCanSeeGuests INTEGER, customAppPackage TEXT, customAppUri TEXT, hasAlarm INTEGER, hasAttendeeData INTEGER, hash TEXT);");
		// hash_index lets getEventIdsByHash find events by hash without scanning the whole
		// android_event table.
		database.execSQL("CREATE INDEX IF NOT EXISTS hash_index ON android_event (hash);");
		database.execSQL("CREATE TABLE IF NOT EXISTS android_reminder (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER);");
		database.execSQL("CREATE TABLE IF NOT EXISTS android_attendee (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail TEXT, attendeeName TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER, attendeeType INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
	}
	
	/**
	 * Both updateCalendar and insertCalendar write the android_calendar table. update returns the number
	 * of rows changed, and insert returns the new row id or -1.
	 */
	public long updateCalendar(long id, ContentValues values)
	{
		return database.update("android_calendar", values, "id=?", new String[]{String.valueOf(id)});
	}
	
	public long insertCalendar(ContentValues values)
	{
		return database.insert("android_calendar", null, values);
	}

	// Writes one android_event row at once and returns its new id, or -1.
	public long insertEventRow(ContentValues values)
	{
		// Unlike a row queued under table 0, this returns the new id at once, so the caller can
		// put it in the event_id of reminder and attendee rows queued afterwards.
		return database.insert("android_event", null, values);
	}
	
	public long findCalendarId(String accountName, String accountType)
	{
		Cursor cursor = database.rawQuery("SELECT id FROM android_calendar WHERE account_name=? AND account_type=?", new String[]{accountName, accountType});
		// A result of -1 means no calendar has that account name and type. When several rows
		// match, the first row the query returns wins.
		long calendarId=-1;
		if(cursor.moveToFirst())
		{
			calendarId = cursor.getLong(0);
		}
		cursor.close();
		return calendarId;
	}
	
	public Cursor getCalendar(long id)
	{
		return database.rawQuery("SELECT * FROM android_calendar WHERE id=?", new String[]{String.valueOf(id)});
	}
	
	public void flushAll()
	{
		// Each table is flushed under a separate lock acquisition, so another thread may queue
		// rows between two tables.
		for(int i=0;i<pendingByTable.size();i++)
		{
			flushIfPending(i);
		}
	}
	
	public void flushIfPending(int table)
	{
		synchronized(this)
		{
			if(pendingByTable.get(table).size() > 0)
			{
				flushTable(table);
			}
		}
	}
	
	public void queueRow(ContentValues values, int table)
	{
		synchronized(this)
		{
			ArrayList<ContentValues> entries=pendingByTable.get(table);
			entries.add(values);
			// The write happens inside the lock, so the calling thread blocks for the whole
			// transaction. For example, queueing the 100th attendee row writes all 100 attendee
			// rows before queueRow returns.
			if(entries.size() >= 100)
			{
				flushTable(table);
			}
		}
	}
	
	public void deleteEvents(Cursor cursor)
	{
		if(cursor != null)
		{
			// Each id in column 0 of the cursor removes that event plus the reminder and attendee
			// rows whose event_id matches it. All ids share one transaction, so a thrown error
			// rolls back every delete.
			database.beginTransaction();
			try
			{
				while(cursor.moveToNext())
				{
					String[] eventId=new String[]{cursor.getString(0)};
					database.delete("android_event", "id=?", eventId);
					database.delete("android_reminder", "event_id=?", eventId);
					database.delete("android_attendee", "event_id=?", eventId);
				}
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
			// The cursor is consumed and closed here, so the caller must not use it again. A null
			// cursor does nothing.
			cursor.close();
		}
	}
	
	public long[] getEventIdsByHash(String hash)
	{
		Cursor cursor=database.rawQuery("SELECT id FROM android_event WHERE hash=?", new String[]{hash});
		// The array is sized from the row count and filled by cursor position, so it keeps the
		// query's order. An unmatched hash gives an empty array, not null.
		long[] ids=new long[cursor.getCount()];
		while(cursor.moveToNext())
		{
			ids[cursor.getPosition()] = cursor.getLong(0);
		}
		cursor.close();
		return ids;
	}
	
	public int countEvents()
	{
		Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM android_event", null);
		int count=0;
		if(cursor.moveToFirst())
		{
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	public ContentValues getEvent(long id)
	{
		ContentValues values = null;
		// Every value comes back as a string, and null columns are left out of the result rather
		// than stored as null. The method returns null when no row has this id.
		Cursor cursor = database.query("android_event", eventColumns, "id=?", new String[]{String.valueOf(id)}, null, null, null);
		if(cursor!=null)
		{
			if(cursor.moveToFirst())
			{
				values = new ContentValues(eventColumns.length);
				for(int i=0;i<eventColumns.length;i++)
				{
					if(!cursor.isNull(i))
					{
						values.put(eventColumns[i], cursor.getString(i));
					}
				}
			}
			cursor.close();
		}
		return values;
	}
	
	public ContentValues[] getReminders(String eventId)
	{
		Cursor cursor = database.rawQuery("SELECT method, minutes FROM android_reminder WHERE event_id=?", new String[]{eventId});
		ContentValues[] reminders=null;
		if(cursor != null)
		{
			// Each row becomes a ContentValues with integer method and minutes. An event with no
			// reminders gives an empty array.
			reminders=new ContentValues[cursor.getCount()];
			while(cursor.moveToNext())
			{
				ContentValues values = new ContentValues(3);
				values.put("method", Integer.valueOf(cursor.getInt(0)));
				values.put("minutes", Integer.valueOf(cursor.getInt(1)));
				reminders[cursor.getPosition()] = values;
			}
			cursor.close();
		}
		return reminders;
	}
	
	public ContentValues getCommonEvent(long id)
	{
		Cursor cursor = database.query("common", commonColumns, "id=?", new String[]{String.valueOf(id)}, null, null, null);
		ContentValues values = null;
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				values = new ContentValues(commonColumns.length);
				for(int i=0;i<commonColumns.length;i++)
				{
					// Unlike getEvent, this keeps null columns as null entries under their key.
					values.put(commonKeys[i], cursor.getString(i));
				}
				// stored in seconds, returned in milliseconds
				values.put("dtstart", values.getAsLong("dtstart")*1000);
				// getAsLong parses the stored string. A null dtend is left as null, while a stored
				// 1500 becomes 1500000.
				Long dtend=values.getAsLong("dtend");
				if(dtend!=null)
				{
					values.put("dtend", dtend*1000);
				}
			}
			cursor.close();
		}
		return values;
	}
	
	public ContentValues[] getAttendees(String eventId)
	{
		// Values are read by position in CalendarHelper.attendeeProjection, so each key names the
		// column at the same index. Null columns are skipped.
		Cursor cursor = database.query("android_attendee", CalendarHelper.attendeeProjection, "event_id=?", new String[]{eventId}, null, null, null);
		ContentValues[] values = null;
		int i;
		if(cursor != null)
		{
			values = new ContentValues[cursor.getCount()];
			while(cursor.moveToNext())
			{
				ContentValues element = new ContentValues(6);
				for(i=0;i<CalendarHelper.attendeeProjection.length;i++)
				{
					if(!cursor.isNull(i))
					{
						element.put(CalendarHelper.attendeeProjection[i], cursor.getString(i));
					}
				}
				values[cursor.getPosition()] = element;
			}
			cursor.close();
		}
		return values;
	}

	/**
	 * The returned cursor is left open, and the caller must close it, as deleteEvents does for the
	 * cursor it is given.
	 */
	public Cursor queryEventIds() {
		return database.rawQuery("SELECT id FROM android_event", null);
	}

	public Cursor queryCommonIds() {
		return database.rawQuery("SELECT id FROM common", null);
	}

	public Cursor queryCommonSummaries() {
		return database.rawQuery("SELECT id,title,dtstart,dtend,event_timezone,all_day,rrule FROM common", null);
	}
}
