/*
 * Reconciles the device's calendar events with a versioned calendar database file in the local
 * cache; the file's version and stored item count come from the server file name. performTransfer
 * opens that store and loads its stored ids into a hit cache. It then walks each device calendar
 * and its events, hashing every event with buildHash so that a stored copy can be found and marked
 * hit. In silent mode, unmatched events are inserted with their reminders and attendees, unhit
 * stored events are deleted, and the file is renamed and queued when anything changed. Otherwise
 * the store is only compared, by hash for Android stores or by a per-event lookup for others, and
 * the ids still unhit go to queueCursorChanges.
 */
package com.lanvovex.privatebackup.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.lanvovex.privatebackup.database.CacheDatabase;
import com.lanvovex.privatebackup.database.CalendarDatabase;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.provider.CalendarHelper;
import com.lanvovex.privatebackup.util.CryptoHelper;
import com.lanvovex.privatebackup.util.ContactJsonConverter;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.exception.BaseException;

public class CalendarSyncTask extends FileCacheTask {
    /**
     * Columns buildHash reads from each event, in this order. Changing the list or its order
     * changes every hash, so events stored under the old hashes stop matching.
     */
    private static final String[] EVENT_COLUMNS = {CalendarContract.Events.ORGANIZER, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.DURATION, CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE, CalendarContract.Events.RDATE, CalendarContract.Events.EXRULE, CalendarContract.Events.EXDATE, CalendarContract.Events.ORIGINAL_INSTANCE_TIME, CalendarContract.Events.ORIGINAL_ALL_DAY, CalendarContract.Events.GUESTS_CAN_MODIFY, CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, CalendarContract.Events.GUESTS_CAN_SEE_GUESTS};
    /**
     * Opened at the start of performTransfer and closed and cleared in its finally block, so it is
     * only valid during one transfer.
     */
    private CalendarDatabase calendarStore;

    public CalendarSyncTask(Context context, DataType dataType, String sourceName, boolean silent) {
        super(context, dataType, sourceName, silent);
    }

    // Hash over the event's columns together with its reminders and attendees.
    private static String buildHash(ContentValues event, ContentValues[] reminders, ContentValues[] attendees) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String col : EVENT_COLUMNS) {
            // getAsString gives null for a missing column, and StringBuilder appends that as the
            // text "null". A missing value and a literal "null" string therefore hash the same.
            stringBuilder.append(event.getAsString(col));
        }
        // A null array adds nothing, so it hashes like an empty one. Entries are appended via
        // ContentValues.toString in array order, so reordering the same reminders changes the
        // hash.
        if (reminders != null) {
            for (ContentValues r : reminders) {
                stringBuilder.append(r.toString());
            }
        }
        if (attendees != null) {
            for (ContentValues a : attendees) {
                stringBuilder.append(a.toString());
            }
        }
        return CryptoHelper.md5Hex(stringBuilder.toString());
    }

    @Override
    protected int performTransfer() throws BaseException {
        // The first number in the server file name is the store version. A version below 1 ends
        // the transfer with 41 before any store is opened.
        int version = DbFileNames.parseFirstInt(this.serverFileName);
        if (version < 1) {
            MbrLogger.error(this.logTag, "invalid db version " + this.serverFileName);
            return 41;
        }
        this.calendarStore = new CalendarDatabase(this.context, this.localCacheDir + "/" + this.serverFileName, version);
        this.itemCount = DbFileNames.parseThirdInt(this.serverFileName);
        this.fileCount = 0;
        // This flag picks which stored ids the hit cache tracks, event ids or common ids, and
        // which comparison branch runs below.
        boolean isAndroid = this.deviceType.equals("Android");
        this.hitCache = new CacheDatabase(this.context, this.localCacheDir + "/" + DbFileNames.getCacheDbName(this.actionType), 1);
        this.hitCache.importIds(isAndroid ? this.calendarStore.queryEventIds() : this.calendarStore.queryCommonIds());
        Cursor calCursor = null;
        Cursor evtCursor = null;
        try {
            calCursor = CalendarHelper.queryCalendars(this.context);
            if (this.silent) {
                // With no calendar cursor the silent pass returns 0 with nothing written; the
                // finally block still closes the store.
                if (calCursor == null) {
                    return 0;
                }
                // Each new event's reminder and attendee rows carry the id its insert returned as
                // event_id.
                long computedId;
                while (calCursor.moveToNext()) {
                    checkCancelled();
                    long sourceId = calCursor.getLong(0);
                    String accountName = calCursor.getString(1);
                    String accountType = calCursor.getString(2);
                    // Calendars are matched by account name and type. A missing one is inserted;
                    // an existing one is overwritten with the device's current values.
                    long localId = this.calendarStore.findCalendarId(accountName, accountType);
                    if (localId == -1) {
                        localId = this.calendarStore.insertCalendar(CalendarHelper.cursorToCalendarValues(calCursor));
                    } else {
                        this.calendarStore.updateCalendar(localId, CalendarHelper.cursorToCalendarValues(calCursor));
                    }
                    // If the insert also yields -1, this calendar's events are skipped, but the
                    // flushes below still run.
                    if (localId != -1) {
                        evtCursor = CalendarHelper.queryEvents(this.context, sourceId);
                        if (evtCursor == null) {
                            continue;
                        }
                        while (evtCursor.moveToNext()) {
                            checkCancelled();
                            long oldEventId = evtCursor.getLong(0);
                            ContentValues eventRow = CalendarHelper.cursorToEventValues(evtCursor);
                            boolean hasReminder = evtCursor.getInt(evtCursor.getColumnIndex("hasAlarm")) == 1;
                            ContentValues[] reminders = null;
                            if (hasReminder) {
                                reminders = CalendarHelper.getReminders(this.context, oldEventId);
                            }
                            ContentValues[] attendees = null;
                            if (evtCursor.getInt(evtCursor.getColumnIndex("hasAttendeeData")) == 1) {
                                attendees = CalendarHelper.getAttendees(this.context, oldEventId);
                            }
                            String hash = buildHash(eventRow, reminders, attendees);
                            long[] hits = this.calendarStore.getEventIdsByHash(hash);
                            // A known hash means the event is unchanged. Every stored id with that
                            // hash is marked hit and nothing is written.
                            if (hits != null && hits.length > 0) {
                                for (long hitId : hits) {
                                    this.hitCache.markHit(hitId);
                                }
                            } else {
                                // queueRow's second argument tells event (3), reminder (1) and
                                // attendee (2) rows apart. The converted event is queued before
                                // its own row is inserted with calendar_id and hash.
                                this.calendarStore.queueRow(ContactJsonConverter.toCalendarValues(eventRow, reminders), 3);
                                eventRow.put("calendar_id", Long.valueOf(localId));
                                eventRow.put("hash", hash);
                                eventRow.remove("lastDate");
                                computedId = this.calendarStore.insertEventRow(eventRow);
                                if (reminders != null) {
                                    for (ContentValues v : reminders) {
                                        v.put("event_id", Long.valueOf(computedId));
                                        this.calendarStore.queueRow(v, 1);
                                    }
                                }
                                if (attendees != null) {
                                    for (ContentValues v2 : attendees) {
                                        v2.put("event_id", Long.valueOf(computedId));
                                        this.calendarStore.queueRow(v2, 2);
                                    }
                                }
                                this.fileCount++;
                            }
                        }
                        // Closed and cleared per calendar, so the finally block only has to close
                        // a cursor left open when a loop exits early.
                        evtCursor.close();
                        evtCursor = null;
                    }
                    // Queued rows and hits are flushed after every calendar, not once at the end.
                    this.calendarStore.flushAll();
                    this.hitCache.flushHits();
                }
                // Stored events still unhit have no matching device event; they count as changes
                // and are deleted. Example: 2 inserted events plus 3 unhit ids give fileCount 5.
                Cursor unhitCursor = this.hitCache.getUnhitIds();
                if (unhitCursor != null) {
                    this.fileCount += unhitCursor.getCount();
                    this.calendarStore.deleteEvents(unhitCursor);
                    unhitCursor.close();
                }
                // With no change the file keeps its name, and itemCount stays the value parsed
                // from the file name.
                if (this.fileCount > 0) {
                    this.itemCount = this.calendarStore.countEvents();
                    renameAndQueueUpload(version);
                }
            } else if (calCursor == null) {
                // Without device calendars no id is marked here, so the unhit set is whatever
                // importIds loaded; queueCursorChanges turns it into fileCount.
                this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
            } else if (isAndroid) {
                // hitCount is shared across all calendars. Once it reaches itemCount, later
                // calendars are still queried, but their event loops end at once.
                int hitCount = 0;
                while (calCursor.moveToNext()) {
                    checkCancelled();
                    evtCursor = CalendarHelper.queryEvents(this.context, calCursor.getLong(0));
                    if (evtCursor != null) {
                        // Stops once itemCount device events have matched. A device event matching
                        // several stored ids still counts once.
                        while (evtCursor.moveToNext() && hitCount < this.itemCount) {
                            checkCancelled();
                            long rId = evtCursor.getLong(0);
                            ContentValues rEvent = CalendarHelper.cursorToEventValues(evtCursor);
                            boolean hasRem = evtCursor.getInt(evtCursor.getColumnIndex("hasAlarm")) == 1;
                            ContentValues[] rRems = null;
                            if (hasRem) {
                                rRems = CalendarHelper.getReminders(this.context, rId);
                            }
                            ContentValues[] rAtts = null;
                            if (evtCursor.getInt(evtCursor.getColumnIndex("hasAttendeeData")) == 1) {
                                rAtts = CalendarHelper.getAttendees(this.context, rId);
                            }
                            String rHash = buildHash(rEvent, rRems, rAtts);
                            long[] remHits = this.calendarStore.getEventIdsByHash(rHash);
                            if (remHits != null && remHits.length > 0) {
                                for (long hId : remHits) {
                                    this.hitCache.markHit(hId);
                                }
                                hitCount++;
                            }
                        }
                        evtCursor.close();
                        evtCursor = null;
                    }
                }
                // Hits must be flushed before getUnhitIds reads the cache.
                this.hitCache.flushHits();
                this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
            } else {
                // Non-Android stores are compared only against the local "iOS Calendar" account;
                // without that account, no id is marked.
                long localCalId = CalendarHelper.findCalendarId(this.context, "iOS Calendar", CalendarContract.ACCOUNT_TYPE_LOCAL);
                if (localCalId == -1) {
                    this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
                } else {
                    // The calendar list is no longer needed. Reusing calCursor for the summaries
                    // lets the finally block close them.
                    calCursor.close();
                    Cursor summaryCursor = this.calendarStore.queryCommonSummaries();
                    calCursor = summaryCursor;
                    if (summaryCursor != null) {
                        while (summaryCursor.moveToNext()) {
                            checkCancelled();
                            // A row missing its start (index 2) or time zone (index 4) cannot be
                            // looked up. It is marked hit, so it never counts as a change.
                            if (summaryCursor.isNull(2) || summaryCursor.isNull(4)) {
                                this.hitCache.markHit(summaryCursor.getLong(0));
                            } else {
                                String evtStart;
                                String evtEnd;
                                String timeZone;
                                boolean allDay = summaryCursor.getInt(5) == 1;
                                String storedTz = summaryCursor.getString(4);
                                if (allDay) {
                                    // stored times are in seconds; all-day events span one day in UTC
                                    long raw = summaryCursor.getLong(2);
                                    // Example: 1700000000 seconds becomes 1700000000000 ms before
                                    // the offset for storedTz is applied; the end is 86400000 ms
                                    // later.
                                    long adjusted = ContactJsonConverter.applyTimeZoneOffset(raw * 1000, storedTz);
                                    evtStart = String.valueOf(adjusted);
                                    evtEnd = String.valueOf(adjusted + DateUtils.DAY_IN_MILLIS);
                                    timeZone = "UTC";
                                } else {
                                    // Seconds become milliseconds by appending "000" to the text,
                                    // e.g. "1700000000" gives "1700000000000". A null end stays
                                    // null.
                                    evtStart = summaryCursor.getString(2) + "000";
                                    evtEnd = summaryCursor.isNull(3) ? null : summaryCursor.getString(3) + "000";
                                    timeZone = storedTz;
                                }
                                // A device event is searched in the local calendar by columns 1
                                // and 6 plus the start, end and zone built above. A return of -1
                                // leaves the stored id unhit.
                                long matchId = CalendarHelper.findEventId(this.context, localCalId, summaryCursor.getString(1), evtStart, evtEnd, timeZone, summaryCursor.getString(6));
                                if (matchId != -1) {
                                    this.hitCache.markHit(summaryCursor.getLong(0));
                                }
                            }
                        }
                    }
                    this.hitCache.flushHits();
                    this.fileCount = queueCursorChanges(this.hitCache.getUnhitIds());
                }
            }
        } finally {
            // Runs on every exit, including the early return and exceptions, so the cursors and
            // the store are always closed.
            if (calCursor != null) {
                calCursor.close();
            }
            if (evtCursor != null) {
                evtCursor.close();
            }
            this.calendarStore.close();
            this.calendarStore = null;
        }
        return 0;
    }
}
