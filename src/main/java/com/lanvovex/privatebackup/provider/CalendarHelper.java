/*
 * Reads and writes calendars, events, reminders and attendees through the calendar content
 * provider, picking provider URIs and event columns by API level when the class loads. For
 * reading, queryCalendars and cursorToCalendarValues turn calendars into values, queryEvents and
 * cursorToEventValues do the same for events, and getReminders and getAttendees fetch an event's
 * child rows by event id. For writing, findCalendarId or createCalendar yield a calendar id,
 * findEventId looks for an existing matching event, and updateEvent or insertEvent store an event
 * together with its reminders and attendees. Lookups return -1 when nothing matches.
 */
package com.lanvovex.privatebackup.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.lanvovex.privatebackup.util.MbrLogger;

public class CalendarHelper {

	/**
	 * Output key names for cursorToCalendarValues, aligned with calendarProjection from its second
	 * column on: key i receives column i+1, so both arrays must keep the same order.
	 */
	private static final String[] calendarValueKeys;
	private static final String[] eventProjection;
	/**
	 * Public and not final. getReminders and getAttendees read columns by position in these
	 * arrays, so reordering one changes which key each value is stored under.
	 */
	public static String[] reminderProjection;
	public static String[] attendeeProjection;

	private static final String[] calendarProjection;
	/**
	 * Set in the static block; every insert, update, query and delete in this class goes through
	 * one of these four.
	 */
	private static Uri calendarsUri, eventsUri, remindersUri, attendeesUri;

	static {
		// Froyo and later use the com.android.calendar authority; earlier releases use the
		// calendar authority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			calendarsUri = Uri.parse("content://com.android.calendar/calendars");
			eventsUri = Uri.parse("content://com.android.calendar/events");
			remindersUri = Uri.parse("content://com.android.calendar/reminders");
			attendeesUri = Uri.parse("content://com.android.calendar/attendees");
		} else {
			calendarsUri = Uri.parse("content://calendar/calendars");
			eventsUri = Uri.parse("content://calendar/events");
			remindersUri = Uri.parse("content://calendar/reminders");
			attendeesUri = Uri.parse("content://calendar/attendees");
		}

		// Column 0 is _id, which cursorToCalendarValues skips; the other eight columns line up
		// with calendarValueKeys.
		calendarProjection = new String[] { "_id", CalendarColumns.accountNameKey, CalendarColumns.accountTypeKey,
				"name", CalendarColumns.calendarDisplayNameKey, CalendarColumns.calendarColorKey,
				CalendarColumns.calendarAccessLevelKey, "ownerAccount", CalendarColumns.calendarTimezoneKey };

		calendarValueKeys = new String[] { "account_name", "account_type", "name", "calendar_displayName",
				"calendar_color", "calendar_access_level", "ownerAccount", "calendar_time_zone" };

		// In every variant _id must stay first, because cursorToEventValues skips it. lastDate is
		// copied too; CalendarSyncTask drops it once the common row is built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Only this set has customAppPackage and customAppUri. The pre-Ice-Cream-Sandwich set
			// also drops eventColor, original_id, original_sync_id, accessLevel and availability.
			eventProjection = new String[] { "_id", "organizer", "title", "eventLocation", "description", "eventColor",
					"dtstart", "dtend", "eventTimezone", "duration", "allDay", "rrule", "rdate", "exrule", "exdate",
					"original_id", "original_sync_id", "originalInstanceTime", "originalAllDay", "accessLevel",
					"availability", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests",
					"customAppPackage",	"customAppUri", "hasAlarm", "hasAttendeeData", "lastDate" };
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			eventProjection = new String[] { "_id", "organizer", "title", "eventLocation", "description", "eventColor",
					"dtstart", "dtend", "eventTimezone", "duration", "allDay", "rrule", "rdate", "exrule", "exdate",
					"original_id", "original_sync_id", "originalInstanceTime", "originalAllDay", "accessLevel",
					"availability", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "hasAlarm",
					"hasAttendeeData", "lastDate" };
		} else {
			eventProjection = new String[] { "_id", "organizer", "title", "eventLocation", "description", "dtstart",
					"dtend", "eventTimezone", "duration", "allDay", "rrule", "rdate", "exrule", "exdate",
					"originalInstanceTime", "originalAllDay", "guestsCanModify", "guestsCanInviteOthers",
					"guestsCanSeeGuests", "hasAlarm", "hasAttendeeData", "lastDate" };
		}

		reminderProjection = new String[] { "minutes", "method" };

		attendeeProjection = new String[] { "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeStatus",
				"attendeeType" };

	}

	public static long findEventId(Context context, long calendarId, String title, String dtstart, String dtend,
			String eventTimezone, String rrule) {
		// A null title, dtend or rrule is matched with "is null" rather than a placeholder,
		// because "=?" never matches a NULL column. calendar_id, dtstart and eventTimezone are
		// always bound.
		String selection = "calendar_id=? AND dtstart=? AND eventTimezone=?" + " AND " + "title"
				+ (title == null ? " is null AND " : "=? AND ") + "dtend" + (dtend == null ? " is null AND " : "=? AND ")
				+ "rrule" + (rrule == null ? " is null" : "=?");

		// Counts placeholders: three fixed ones, plus one for each of title, dtend and rrule that
		// is not null. Example: title set, dtend null and rrule set give 3+1+1 = 5 arguments.
		int index = title == null ? 3 : 4;
		if (dtend != null) {
			index++;
		}
		if (rrule != null) {
			index++;
		}

		String[] selectionArgs = new String[index];
		selectionArgs[0] = String.valueOf(calendarId);
		selectionArgs[1] = dtstart;
		selectionArgs[2] = eventTimezone;

		// Reused as the write position, so the optional values go in the same title, dtend, rrule
		// order as their placeholders in the selection.
		index = 3;

		if (title != null) {
			selectionArgs[index++] = title;
		}
		if (dtend != null) {
			selectionArgs[index++] = dtend;
		}
		if (rrule != null) {
			selectionArgs[index++] = rrule;
		}

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(eventsUri, new String[] { "_id" }, selection, selectionArgs, null);
		// Only the first matching row is used; -1 means no match or no cursor.
		long id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	public static long createCalendar(Context context, ContentValues calendarValues) {
		Uri uri = null;
		try {
			// Both branches insert through the sync-adapter calendars URI for the account name in
			// calendarValues; before Ice Cream Sandwich the calendar is also marked as not hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				uri = context.getContentResolver().insert(
						buildSyncUri(calendarValues.getAsString(CalendarColumns.accountNameKey)), calendarValues);
			} else {
				calendarValues.put("hidden", 0);
				uri = context.getContentResolver().insert(
						buildSyncUri(calendarValues.getAsString(CalendarColumns.accountNameKey)), calendarValues);
			}
			MbrLogger.info("createNewCalendar", uri.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown while inserting or logging gives -1 instead of an id.
			return -1;
		}

		// The new calendar id is the numeric last segment of the returned URI.
		return ContentUris.parseId(uri);
	}

	public static long findCalendarId(Context context, String accountName, String accountType) {
		String selection = CalendarColumns.accountNameKey + "=? AND " + CalendarColumns.accountTypeKey + "=?";
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(calendarsUri, new String[] { "_id" }, selection, new String[] { accountName,
				accountType }, null);
		long id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Expects a cursor from queryCalendars that is positioned on a row. Column i+1 is stored under
	 * calendarValueKeys[i], so _id is left out and every value is copied as a string, nulls
	 * included.
	 */
	public static ContentValues cursorToCalendarValues(Cursor cursor) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < calendarValueKeys.length; i++) {
			values.put(calendarValueKeys[i], cursor.getString(i + 1));
		}
		return values;
	}

	public static Cursor queryCalendars(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// There is no selection, so every calendar the provider exposes is returned; the caller
		// closes the cursor.
		Cursor cursor = resolver.query(calendarsUri, calendarProjection, null, null, null);
		return cursor;
	}

	public static Cursor queryEvents(Context context, long calendarId) {
		Cursor cursor = null;
		if (context != null) {
			// Only rows not flagged as deleted are returned. With a null context no query runs and
			// null is returned.
			String selection = "calendar_id=? AND deleted=?";
			String[] selectionArgs = { String.valueOf(calendarId), "0" };

			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(eventsUri, eventProjection, selection, selectionArgs, null);
		}
		return cursor;
	}

	/**
	 * The query parameters mark the insert as coming from a sync adapter for the given account
	 * name, with the account type fixed to LOCAL.
	 */
	private static Uri buildSyncUri(String account) {
		return calendarsUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter(CalendarColumns.accountNameKey, account)
				.appendQueryParameter(CalendarColumns.accountTypeKey, "LOCAL").build();
	}

	/**
	 * Child rows are touched only when exactly one event row was updated. A null reminders or
	 * attendees array keeps the existing rows. A non-null array, even an empty one, first deletes
	 * every existing row for the event and then inserts the given ones. Each given ContentValues
	 * is changed in place to carry event_id. Returns false on a null context or values, on a
	 * failed update, or on any exception.
	 */
	public static boolean updateEvent(Context context, long oldEventId, ContentValues eventValues,
			ContentValues[] remindersValues, ContentValues[] attendeesValues) {
		if (context != null && eventValues != null) {
			try {
				ContentResolver resolver = context.getContentResolver();
				int rowsAffected = resolver.update(eventsUri, eventValues, "_id=?",
						new String[] { String.valueOf(oldEventId) });
				if (rowsAffected == 1) {
					if (remindersValues != null) {
						resolver.delete(remindersUri, "event_id=?", new String[] { String.valueOf(oldEventId) });
						for (ContentValues values : remindersValues) {
							values.put("event_id", oldEventId);
							resolver.insert(remindersUri, values);
						}
					}
					if (attendeesValues != null) {
						resolver.delete(attendeesUri, "event_id=?", new String[] { String.valueOf(oldEventId) });
						for (ContentValues values : attendeesValues) {
							values.put("event_id", oldEventId);
							resolver.insert(attendeesUri, values);
						}
					}
					return true;
				} else {
					MbrLogger.error("updateEvent", "update failed");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Takes the new event id from the last segment of the insert URI. It then inserts the
	 * reminders and attendees under that id, each given event_id in place, and null arrays add
	 * nothing. Any exception, including one from parsing the URI, returns false, and rows already
	 * inserted stay.
	 */
	public static boolean insertEvent(Context context, ContentValues eventValues, ContentValues[] remindersValues,
			ContentValues[] attendeesValues) {
		if (context != null && eventValues != null) {
			try {
				Uri uri = context.getContentResolver().insert(eventsUri, eventValues);
				long newEventId = Long.parseLong(uri.getLastPathSegment());
				if (newEventId == -1) {
					MbrLogger.error("insertEvent", "insert failed");
					return false;
				} else {
					if (remindersValues != null) {
						for (ContentValues values : remindersValues) {
							values.put("event_id", newEventId);
							context.getContentResolver().insert(remindersUri, values);
						}
					}
					if (attendeesValues != null) {
						for (ContentValues values : attendeesValues) {
							values.put("event_id", newEventId);
							context.getContentResolver().insert(attendeesUri, values);
						}
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static ContentValues cursorToEventValues(Cursor cursor) {
		ContentValues values = new ContentValues();
		// Index 0 (_id) is never copied. Null columns are left out.
		for (int i = 1; i < eventProjection.length; i++) { // skip the first one
			if (!cursor.isNull(i)) {
				values.put(eventProjection[i], cursor.getString(i));
			}
		}
		return values;
	}

	public static ContentValues[] getReminders(Context context, long eventId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(remindersUri, reminderProjection, "event_id=?",
				new String[] { String.valueOf(eventId) }, null);
		ContentValues[] allValues = null;
		if (cursor != null) {
			// The array is sized from the row count, so each row fills one slot in cursor order. A
			// null cursor yields null rather than an empty array. Values are read as strings,
			// nulls included.
			allValues = new ContentValues[cursor.getCount()];
			int rowIndex = 0;

			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();

				for (int i = 0; i < reminderProjection.length; i++) {
					values.put(reminderProjection[i], cursor.getString(i));
				}
				allValues[rowIndex++] = values;
			}

			cursor.close();
		}

		return allValues;
	}

	public static ContentValues[] getAttendees(Context context, long eventId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(attendeesUri, attendeeProjection, "event_id=?",
				new String[] { String.valueOf(eventId) }, null);
		ContentValues[] allValues = null;
		if (cursor != null) {
			// Sized the same way as in getReminders, but null columns are left out of each row's
			// values.
			allValues = new ContentValues[cursor.getCount()];
			int rowIndex = 0;

			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();

				for (int i = 0; i < attendeeProjection.length; i++) {
					if (!cursor.isNull(i)) {
						values.put(attendeeProjection[i], cursor.getString(i));
					}
				}
				allValues[rowIndex++] = values;
			}

			cursor.close();
		}

		return allValues;
	}

}
