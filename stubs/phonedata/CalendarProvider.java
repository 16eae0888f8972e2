/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), for development
 * and tests only. Tables calendars, events, reminders and attendees with the CalendarContract
 * column names. As on a phone: a sync adapter (caller_is_syncadapter=true) must name its account
 * in the account_name and account_type query parameters, which also filter calendar queries; an
 * event needs calendar_id, eventTimezone, dtstart and one of dtend or duration; a reminder sets
 * the event's hasAlarm (attendees set hasAttendeeData); deleting an event or calendar deletes
 * what hangs off it.
 */
package phonedata;

import android.content.ContentValues;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends SqliteTableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                    + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0,"
                    + " calendar_timezone TEXT, ownerAccount TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, organizer TEXT,"
                    + " title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, eventStatus INTEGER,"
                    + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT,"
                    + " allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
                    + " original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER,"
                    + " accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0,"
                    + " guestsCanModify INTEGER NOT NULL DEFAULT 0, guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,"
                    + " guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, customAppPackage TEXT, customAppUri TEXT,"
                    + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
                    + " lastDate INTEGER, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " minutes INTEGER NOT NULL DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER)",
            "CREATE TRIGGER reminder_added AFTER INSERT ON reminders BEGIN"
                    + " UPDATE events SET hasAlarm=1 WHERE _id=new.event_id; END",
            "CREATE TRIGGER reminder_removed AFTER DELETE ON reminders BEGIN UPDATE events SET hasAlarm=0"
                    + " WHERE _id=old.event_id AND NOT EXISTS (SELECT 1 FROM reminders WHERE event_id=old.event_id); END",
            "CREATE TRIGGER attendee_added AFTER INSERT ON attendees BEGIN"
                    + " UPDATE events SET hasAttendeeData=1 WHERE _id=new.event_id; END",
            "CREATE TRIGGER event_deleted AFTER DELETE ON events BEGIN DELETE FROM reminders WHERE event_id=old._id;"
                    + " DELETE FROM attendees WHERE event_id=old._id; END",
            "CREATE TRIGGER calendar_deleted AFTER DELETE ON calendars BEGIN"
                    + " DELETE FROM events WHERE calendar_id=old._id; END",
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only the directory and single-row paths of these four tables resolve here; any other
        // path, such as the instances table that the platform's calendar provider serves, gives
        // null.
        if (path.isEmpty() || path.size() > 2
                || !Arrays.asList("calendars", "events", "reminders", "attendees").contains(path.get(0))) {
            return null;
        }
        Route route = new Route(path.get(0));
        String accountName = uri.getQueryParameter("account_name");
        String accountType = uri.getQueryParameter("account_type");
        if (route.table.equals("calendars") && accountName != null && accountType != null) {
            route.filter("account_name=?", accountName).filter("account_type=?", accountType);
        }
        return path.size() == 2 ? route.id(path.get(1)) : route;
    }

    @Override
    protected void beforeInsert(Uri uri, Route route, ContentValues values) {
        if ("true".equals(uri.getQueryParameter("caller_is_syncadapter"))
                && (uri.getQueryParameter("account_name") == null || uri.getQueryParameter("account_type") == null)) {
            throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
        }
        if (route.table.equals("events")) {
            if (empty(values, "calendar_id")) {
                throw new IllegalArgumentException("Event values must include a calendar_id");
            }
            if (empty(values, "eventTimezone")) {
                throw new IllegalArgumentException("Event values must include an eventTimezone");
            }
            if (empty(values, "dtstart")) {
                throw new IllegalArgumentException("DTSTART cannot be empty.");
            }
            if (empty(values, "dtend") == empty(values, "duration")) {
                throw new IllegalArgumentException(empty(values, "dtend")
                        ? "DTEND and DURATION cannot both be null for an event."
                        : "Cannot have both DTEND and DURATION in an event");
            }
            // This stub sets lastDate only for events with no rrule or rdate, and only from dtend,
            // so an event given a duration gets a null lastDate. The platform's calendar provider
            // works lastDate out from dtstart plus the duration, and from the recurrence rules for
            // repeating events.
            if (empty(values, "rrule") && empty(values, "rdate")) {
                values.put("lastDate", values.getAsLong("dtend"));
            }
        }
    }

    private static boolean empty(ContentValues values, String key) {
        String value = values.getAsString(key);
        return value == null || value.length() == 0;
    }
}
