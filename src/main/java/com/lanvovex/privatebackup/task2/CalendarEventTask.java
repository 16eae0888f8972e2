/*
 * Restores calendar events from a backup database into the device calendar provider, for both
 * Android backups and backups from other device types. processFiles reads each unfinished Insert
 * task and loads its event row in the Android layout or the common layout. resolveCalendarId maps
 * the event's calendar to a local calendar by finding one or creating one. An event that goes into
 * a calendar created during this run is inserted directly. Otherwise the provider is searched for
 * a matching event, which is then updated, or the event is inserted when no match is found. The
 * Android path copies reminders and attendees from the backup. The other path converts its alarm
 * field and moves all-day times to UTC. The calendar cache and the set of created calendars live
 * as long as the task object.
 */
package com.lanvovex.privatebackup.task2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.lanvovex.privatebackup.database.CalendarDatabase;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.provider.CalendarColumns;
import com.lanvovex.privatebackup.provider.CalendarHelper;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.util.ContactJsonConverter;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronBinder;

import java.util.HashMap;
import java.util.HashSet;

public class CalendarEventTask extends RunAction {

    /**
     * Maps a backed-up calendar id (boxed Long) to the local calendar id found or created for it;
     * only successful lookups are stored, so a failed one is tried again for the next event.
     */
    private HashMap calendarIdCache = new HashMap();
    /**
     * Local ids of calendars created by resolveCalendarId; events for these calendars skip the
     * duplicate search, since the calendar started empty in this task.
     */
    private HashSet createdCalendarIds = new HashSet();
    private CalendarDatabase eventStore;
    private final boolean isAndroid;

    public CalendarEventTask(Context context, String deviceType, DataType dataType, String source,
            NeutronBinder conn) {
        super(context, deviceType, dataType, source, conn);
        // This is an exact, case-sensitive match. Any other device type takes the common-event
        // path.
        this.isAndroid = this.deviceType.equals("Android");
    }

    /**
     * Maps a backed-up calendar id to a local calendar id, creating a local calendar when none matches.
     */
    private long resolveCalendarId(long calendarId) {
        // Tries the backed-up account name and type first, then the same name under LOCAL, then
        // creates a LOCAL calendar from the backed-up calendar row; any step that returns -1 falls
        // through to the next, and -1 is returned if all fail or the row is missing.
        long ret = -1L;
        if (this.calendarIdCache.containsKey(calendarId)) {
            ret = ((Long) this.calendarIdCache.get(calendarId)).longValue();
        } else {
            if (this.isAndroid) {
                Cursor calendarCursor = this.eventStore.getCalendar(calendarId);
                if (calendarCursor != null) {
                    if (calendarCursor.moveToFirst()) {
                        ret = CalendarHelper.findCalendarId(this.context,
                                calendarCursor.getString(calendarCursor.getColumnIndex("account_name")),
                                calendarCursor.getString(calendarCursor.getColumnIndex("account_type")));
                        if (ret == -1) {
                            ret = CalendarHelper.findCalendarId(this.context,
                                    calendarCursor.getString(calendarCursor.getColumnIndex("account_name")),
                                    "LOCAL");
                            if (ret == -1) {
                                ret = CalendarHelper.createCalendar(this.context, buildCalendarValues(calendarCursor));
                                if (ret != -1) {
                                    this.createdCalendarIds.add(ret);
                                }
                            }
                        }
                    }
                    calendarCursor.close();
                }
            } else {
                // Every non-Android event shares one LOCAL calendar named "iOS Calendar", so the
                // calendarId argument plays no part here; the caller passes 1, which becomes the
                // only cache key on this path.
                ret = CalendarHelper.findCalendarId(this.context, "iOS Calendar", "LOCAL");
                if (ret == -1) {
                    ret = CalendarHelper.createCalendar(this.context, ContactJsonConverter.createDefaultCalendar());
                    if (ret != -1) {
                        this.createdCalendarIds.add(ret);
                    }
                }
            }
            if (ret != -1) {
                this.calendarIdCache.put(calendarId, ret);
            }
        }
        return ret;
    }

    /**
     * Copies name, display name, colour, time zone and owner from the backed-up calendar row. It
     * forces the LOCAL account type, owner access level and sync_events = 1, so the new calendar
     * belongs to the device and not to a synced account.
     */
    private static ContentValues buildCalendarValues(Cursor c) {
        ContentValues values = new ContentValues();
        values.put(CalendarColumns.accountNameKey, c.getString(c.getColumnIndex("account_name")));
        values.put(CalendarColumns.accountTypeKey, "LOCAL");
        values.put("name", c.getString(c.getColumnIndex("name")));
        values.put(CalendarColumns.calendarDisplayNameKey,
                c.getString(c.getColumnIndex("calendar_displayName")));
        values.put(CalendarColumns.calendarColorKey,
                Integer.valueOf(c.getInt(c.getColumnIndex("calendar_color"))));
        values.put(CalendarColumns.calendarAccessLevelKey, Integer.valueOf(CalendarContract.Calendars.CAL_ACCESS_OWNER));
        values.put("sync_events", Integer.valueOf(1));
        values.put(CalendarColumns.calendarTimezoneKey,
                c.getString(c.getColumnIndex("calendar_time_zone")));
        values.put("ownerAccount",
                c.getString(c.getColumnIndex("ownerAccount")));
        return values;
    }

    private void reportResult(long taskId, boolean success) {
        if (success) {
            handleResult(taskId, 1, 0);
        } else {
            handleResult(taskId, 0, 60);
        }
    }

    private boolean updateEvent(long calendarId, long eventId, ContentValues values) {
        // The backup's own event id is removed before the values reach the provider and is kept as
        // oriId, which keys the reminder and attendee lookups in the backup database. The values
        // are changed in place.
        String oriId = values.getAsString("id");
        values.remove("id");
        values.put("calendar_id", Long.valueOf(calendarId));
        // Reminders are fetched only when hasAlarm is exactly 1, and attendees only when
        // hasAttendeeData is exactly 1; a missing or other value passes null instead.
        Integer hasAlarm = values.getAsInteger("hasAlarm");
        Integer hasAttendeeData = values.getAsInteger("hasAttendeeData");
        return CalendarHelper.updateEvent(this.context, eventId, values,
                (hasAlarm == null || hasAlarm.intValue() != 1) ? null : this.eventStore.getReminders(oriId),
                (hasAttendeeData == null || hasAttendeeData.intValue() != 1) ? null
                        : this.eventStore.getAttendees(oriId));
    }

    /**
     * Same as updateEvent, but adds a new event instead of overwriting one.
     */
    private boolean insertEvent(long calendarId, ContentValues values) {
        String oriId = values.getAsString("id");
        values.remove("id");
        values.put("calendar_id", Long.valueOf(calendarId));
        Integer hasAlarm = values.getAsInteger("hasAlarm");
        Integer hasAttendeeData = values.getAsInteger("hasAttendeeData");
        return CalendarHelper.insertEvent(this.context, values,
                (hasAlarm == null || hasAlarm.intValue() != 1) ? null : this.eventStore.getReminders(oriId),
                (hasAttendeeData == null || hasAttendeeData.intValue() != 1) ? null
                        : this.eventStore.getAttendees(oriId));
    }

    private boolean updateIosEvent(long calendarId, long eventId, ContentValues values) {
        values.put("calendar_id", Long.valueOf(calendarId));
        // Alarms are parsed out of the values before the "alarm" key is removed, so that the
        // provider never receives that key; this order is required. Attendees are always passed as
        // null on this path.
        ContentValues[] alarms = ContactJsonConverter.parseAlarms(values);
        values.remove("alarm");
        Integer allDay = values.getAsInteger("allDay");
        // All-day events are stored in UTC and span exactly one day
        if (allDay != null && allDay.intValue() == 1) {
            // For example, when the time-zone offset gives T, the event is written as dtstart T
            // and dtend T + 86,400,000 ms.
            long iosTime = ContactJsonConverter.applyTimeZoneOffset(
                    values.getAsLong("dtstart").longValue(),
                    values.getAsString("eventTimezone"));
            values.put("dtstart", Long.valueOf(iosTime));
            values.put("dtend", Long.valueOf(iosTime + DateUtils.DAY_IN_MILLIS));
            values.put("eventTimezone", "UTC");
        }
        return CalendarHelper.updateEvent(this.context, eventId, values, alarms, null);
    }

    /**
     * Insert counterpart of updateIosEvent, with the same alarm order and all-day rule.
     */
    private boolean insertIosEvent(long calendarId, ContentValues values) {
        values.put("calendar_id", Long.valueOf(calendarId));
        ContentValues[] alarms = ContactJsonConverter.parseAlarms(values);
        values.remove("alarm");
        Integer allDay = values.getAsInteger("allDay");
        // All-day events are stored in UTC and span exactly one day
        if (allDay != null && allDay.intValue() == 1) {
            long iosTime = ContactJsonConverter.applyTimeZoneOffset(
                    values.getAsLong("dtstart").longValue(),
                    values.getAsString("eventTimezone"));
            values.put("dtstart", Long.valueOf(iosTime));
            values.put("dtend", Long.valueOf(iosTime + DateUtils.DAY_IN_MILLIS));
            values.put("eventTimezone", "UTC");
        }
        return CalendarHelper.insertEvent(this.context, values, alarms, null);
    }

    @Override
    protected int onStart() {
        return 0;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected int processFiles() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.queryUnfinishedTasksByCategory(this.actionType);
            // The backup database file is located and opened as in the other restore tasks: under
            // localDir, named by title, with the first integer parsed from the title.
            this.eventStore = new CalendarDatabase(this.context, this.localDir + "/" + this.title,
                    DbFileNames.parseFirstInt(this.title));
            while (!this.cancelled && cursor.moveToNext()) {
                boolean success = false;
                long taskId = cursor.getLong(cursor.getColumnIndex("id"));
                if (TransferDirection
                        .valueOf(cursor.getString(cursor.getColumnIndex("operation"))) != TransferDirection.Insert) {
                    // A non-Insert task, like an Android event whose row is missing (values null),
                    // is logged or skipped without any result being reported.
                    MbrLogger.error(this.logTag, "unsupport operation for task " + cursor.getInt(0));
                } else {
                    long dataId = cursor.getLong(cursor.getColumnIndex("data_id"));
                    ContentValues values = this.isAndroid ? this.eventStore.getEvent(dataId)
                            : this.eventStore.getCommonEvent(dataId);
                    if (values != null) {
                        // Android events carry their own calendar_id; other sources always resolve
                        // through key 1 to the shared calendar.
                        long calendarId = resolveCalendarId(this.isAndroid ? values
                                .getAsLong("calendar_id").longValue() : 1);
                        // No local calendar could be found or created, so the task fails without
                        // any write.
                        if (calendarId == -1) {
                            handleResult(taskId, 0, 60);
                        } else if (this.createdCalendarIds.contains(calendarId)) {
                            if (this.isAndroid) {
                                success = insertEvent(calendarId, values);
                            } else {
                                success = insertIosEvent(calendarId, values);
                            }
                            reportResult(taskId, success);
                        } else {
                            // Matching on title, start, end, time zone and rrule lets a repeated
                            // restore overwrite an event instead of duplicating it. Another source's
                            // all-day event is looked up as the iOS paths store it.
                            Integer allDay = values.getAsInteger("allDay");
                            // The search must use the same start, end and zone that insertIosEvent
                            // writes for an all-day event, or a restored all-day event would never
                            // match on a second run.
                            boolean iosAllDay = !this.isAndroid && allDay != null && allDay.intValue() == 1;
                            long iosTime = iosAllDay ? ContactJsonConverter.applyTimeZoneOffset(
                                    values.getAsLong("dtstart").longValue(), values.getAsString("eventTimezone")) : 0;
                            long eventId = CalendarHelper.findEventId(this.context,
                                    calendarId,
                                    values.getAsString("title"),
                                    iosAllDay ? String.valueOf(iosTime) : values.getAsString("dtstart"),
                                    iosAllDay ? String.valueOf(iosTime + DateUtils.DAY_IN_MILLIS) : values.getAsString("dtend"),
                                    iosAllDay ? "UTC" : values.getAsString("eventTimezone"),
                                    values.getAsString("rrule"));
                            // findEventId returns -1 when nothing matches, and the event is then
                            // added; any other id is overwritten with the backed-up values.
                            if (eventId == -1) {
                                if (this.isAndroid) {
                                    success = insertEvent(calendarId, values);
                                } else {
                                    success = insertIosEvent(calendarId, values);
                                }
                                reportResult(taskId, success);
                            } else {
                                if (this.isAndroid) {
                                    success = updateEvent(calendarId, eventId, values);
                                } else {
                                    success = updateIosEvent(calendarId, eventId, values);
                                }
                                reportResult(taskId, success);
                            }
                        }
                    }
                }
            }
        } finally {
            // The backup database and cursor are closed even when a row throws; the calendar cache
            // and the set of created calendars are kept.
            if (this.eventStore != null) {
                this.eventStore.close();
                this.eventStore = null;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    protected int finishRun() {
        return 0;
    }
}
