/*
 * Converts contact and calendar data between JSON objects and Android provider values. Contacts
 * flow out through contactRowsToJson, which folds per-kind data rows into one JSON object, and
 * back through jsonToContactRows, which splits that object into one column map per data kind. The
 * type parsers and their toString counterparts keep type codes and labels in step in both
 * directions. buildContactHash and jsonToContactValues derive a summary row whose MD5 fingerprint
 * ignores the order of emails, phones and addresses. Events go through toCalendarValues, which
 * packs alarms into a comma string that parseAlarms unpacks.
 */
package com.lanvovex.privatebackup.util;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.lanvovex.privatebackup.provider.CalendarColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactJsonConverter {

    /**
     * Key order here fixes the order in which an email entry's values are concatenated before
     * hashing, so changing it changes every stored email hash.
     */
    private static final String[] EMAIL_FIELDS = new String[] {
        "address",
        "type"
    };

    private static final String[] PHONE_FIELDS = new String[] {
        "number",
        "type"
    };

    /**
     * Same role as EMAIL_FIELDS for address entries; all six values, type included, feed each row
     * hash.
     */
    private static final String[] ADDRESS_FIELDS = new String[] {
        "street",
        "city",
        "region",
        "postcode",
        "country",
        "type"
    };

    /**
     * Parallel to NAME_COLUMNS: index i of each array names the same value, so both must keep the
     * same length and order.
     */
    private static final String[] NAME_FIELDS = new String[] {
        "given_name",
        "family_name",
        "middle_name",
        "prefix",
        "suffix",
        "phonetic_given_name",
        "phonetic_family_name",
        "phonetic_middle_name"
    };

    private static final String[] NAME_COLUMNS = new String[] {
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PREFIX,
        ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME
    };

    /**
     * Matches only the UTC form of UNTIL that ends in Z; groups 1 to 6 are year, month, day, hour,
     * minute and second. A rule with a floating UNTIL finds no match and gets no rdtend.
     */
    private static Pattern UNTIL_PATTERN = Pattern.compile("UNTIL=(\\d{4})(\\d{2})(\\d{2})T(\\d{2})(\\d{2})(\\d{2})Z");

    /**
     * Each match is a number followed by one unit letter; the P and T markers are never matched,
     * so they are skipped.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("\\d+[WHMSD]{1}");

    /**
     * Labels other than HOME and WORK, and null, map to TYPE_OTHER, so the round trip with
     * emailTypeToString keeps only these three kinds.
     */
    public static int parseEmailType(String type) {
        int dbType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        if (type != null) {
            if (type.equals("HOME")) {
                dbType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            } else if (type.equals("WORK")) {
                dbType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            }
        }
        return dbType;
    }


    /**
     * Adds the zone's offset at that instant, including daylight saving. For a zone one hour ahead
     * of UTC the result is millisUtc + 3600000. TimeZone.getTimeZone returns GMT for an unknown
     * name, which gives an offset of 0.
     */
    public static long applyTimeZoneOffset(long millisUtc, String timeZoneName){
        TimeZone tz = TimeZone.getTimeZone(timeZoneName);
        int offset = tz.getOffset(millisUtc);
        return millisUtc + offset;
    }


    /**
     * Sums every number-unit pair in the string and adds it to dtStart. For "PT1H30M" that is
     * 3600000 + 1800000 = 5400000 ms. M always counts as minutes. dtStart must not be null,
     * because it is unboxed at the end.
     */
    public static long addDuration(Long dtStart, String duration) {
        long milis = 0;
        Matcher matcher = DURATION_PATTERN.matcher(duration);
        while (matcher.find()) {
            String val = matcher.group();
            // Strips the unit letter. A number too large for an int throws NumberFormatException
            // out of this method.
            int mult = Integer.parseInt(val.substring(0, val.length() - 1));
            if (val.endsWith("W")) {
                milis += DateUtils.WEEK_IN_MILLIS * mult;
            } else if (val.endsWith("H")) {
                milis += DateUtils.HOUR_IN_MILLIS * mult;
            } else if (val.endsWith("M")) {
                milis += DateUtils.MINUTE_IN_MILLIS * mult;
            } else if (val.endsWith("S")) {
                milis += DateUtils.SECOND_IN_MILLIS * mult;
            } else if (val.endsWith("D")) {
                milis += DateUtils.DAY_IN_MILLIS * mult;
            }
        }
        return milis + dtStart;
    }

    /**
     * Builds the values for a local calendar owned by the user, with events synced and the
     * device's current default time zone. The capacity of 9 matches the nine values put.
     */
    public static ContentValues createDefaultCalendar() {
        ContentValues values = new ContentValues(9);
        values.put(CalendarColumns.accountNameKey, "iOS Calendar");
        values.put(CalendarColumns.accountTypeKey, "LOCAL");
        values.put(CalendarContract.Calendars.NAME, "iOS Calendar");
        values.put(CalendarColumns.calendarDisplayNameKey, "iOS Calendar");
        // Opaque ARGB colour: the alpha byte is FF.
        values.put(CalendarColumns.calendarColorKey, 0xFF0099FF);
        values.put(CalendarColumns.calendarAccessLevelKey, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarColumns.calendarTimezoneKey, TimeZone.getDefault().getID());
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "iOS Calendar");
        return values;
    }

    /**
     * Maps one event's JSON-style values to provider column values. The end time comes from dtend,
     * or failing that from dtstart plus duration. All-day events are moved to the device zone.
     * Times are written in seconds. The recurrence end goes into rdtend, and alarms are packed
     * into the alarm column.
     */
    public static ContentValues toCalendarValues(ContentValues jsonValues, ContentValues[] alarms) {
        ContentValues newVals = new ContentValues();
        newVals.put(CalendarContract.Events.TITLE, jsonValues.getAsString("title"));
        newVals.put(CalendarContract.Events.AVAILABILITY, jsonValues.getAsString("availability"));
        Long dtStart = jsonValues.getAsLong("dtstart");
        Long dtEnd = jsonValues.getAsLong("dtend");
        String duration = jsonValues.getAsString("duration");
        boolean hasDuration = duration != null;
        // The duration fills in the end time only when dtend is absent and a start is known; an
        // explicit dtend always wins.
        if (dtEnd == null && hasDuration && dtStart != null) {
            dtEnd = addDuration(dtStart, duration);
        }
        String timeZone = jsonValues.getAsString("eventTimezone");
        Integer allDay = jsonValues.getAsInteger("allDay");
        if (allDay != null) {
            newVals.put("all_day", allDay);
            // For all-day events the zone becomes the device default, and both ends are shifted
            // back by the local offset at their instant. For a zone two hours ahead, dtStart drops
            // by 7200000 ms.
            if (allDay == 1) {
                TimeZone tz = TimeZone.getDefault();
                timeZone = tz.getID();
                if (dtStart != null) dtStart -= tz.getOffset(dtStart);
                // The extra 1000 ms pulls the end one second before the boundary, so the event
                // does not run into the next day.
                if (dtEnd != null) dtEnd = dtEnd - tz.getOffset(dtEnd) - 1000;
            }
        }
        // Both times are stored as whole seconds; integer division drops any milliseconds.
        if (dtStart != null) newVals.put(CalendarContract.Events.DTSTART, dtStart / 1000);
        if (dtEnd != null) newVals.put(CalendarContract.Events.DTEND, dtEnd / 1000);
        newVals.put("event_location", jsonValues.getAsString("eventLocation"));
        newVals.put("event_timezone", timeZone);
        String rrule = jsonValues.getAsString("rrule");
        // Having a duration or an rrule marks the event as recurring. Only a bounded rule (COUNT
        // or UNTIL), or no rule at all, gets an rdtend; an unbounded rrule leaves it unset.
        if (hasDuration || rrule != null) {
            newVals.put(CalendarContract.Events.RRULE, rrule);
            if (rrule == null || rrule.contains("COUNT") || rrule.contains("UNTIL")) {
                // An explicit lastDate takes precedence over anything parsed from the rule.
                Long lastDate = jsonValues.getAsLong("lastDate");
                if (lastDate != null) {
                    newVals.put("rdtend", lastDate / 1000);
                } else if (rrule != null) {
                    Matcher matcher = UNTIL_PATTERN.matcher(rrule);
                    if (matcher.find()) {
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // The month is decremented because Calendar months start at 0. set()
                        // leaves the instance's current milliseconds in place, and the division by
                        // 1000 below drops them.
                        cal.set(Integer.parseInt(matcher.group(1)) , Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)),
                                Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
                        newVals.put("rdtend", cal.getTimeInMillis() / 1000);
                    }
                }
            }
        } else if (dtEnd != null) {
            newVals.put("rdtend", dtEnd / 1000);
        }
        newVals.put("custom_app_uri", jsonValues.getAsString("customAppUri"));
        // Each alarm is stored as its negated minutes, joined by commas. For alarms of 15 and 60
        // minutes the string is "-15,-60". parseAlarms negates the values back. Each alarm must
        // carry minutes, or unboxing throws.
        if (alarms != null) {
            StringBuilder builder = new StringBuilder();
            for(ContentValues alarm : alarms) {
                Integer minutes = -alarm.getAsInteger("minutes");
                builder.append(",");
                builder.append(minutes);
            }
            // Removes the leading comma added before the first value. For an empty alarms array
            // the builder is empty, so the string becomes "".
            builder.delete(0, 1);
            newVals.put("alarm", builder.toString());
        }
        return newVals;
    }


    /**
     * Inverse of parseEmailType: null and any code other than home or work give "OTHER".
     */
    public static String emailTypeToString(Integer dbType) {
        String res = null;
        if (dbType == null) {
            res = "OTHER";
        } else switch (dbType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                res = "HOME";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                res = "WORK";
                break;
            default:
                res = "OTHER";
                break;
        }
        return res;
    }

    /**
     * Fingerprints a contact's content. Scalar fields are appended in a fixed order, and a missing
     * field adds "" through optString. Each list adds its sorted per-entry MD5s, so reordering
     * emails, phones or addresses gives the same hash. The whole string is hashed once more with
     * MD5.
     */
    public static String buildContactHash(JSONObject json) {
        StringBuilder builder = new StringBuilder();

        // Name fields
        builder.append(json.optString("given_name"));
        builder.append(json.optString("family_name"));
        builder.append(json.optString("middle_name"));
        builder.append(json.optString("prefix"));
        builder.append(json.optString("suffix"));
        builder.append(json.optString("nickname"));
        builder.append(json.optString("phonetic_given_name"));
        builder.append(json.optString("phonetic_family_name"));
        builder.append(json.optString("phonetic_middle_name"));

        // Company fields
        builder.append(json.optString("company"));
        builder.append(json.optString("title"));
        builder.append(json.optString("department"));

        // E-mail fields
        appendSortedFieldHashes(builder, json.optJSONArray("email"), EMAIL_FIELDS);

        // Birthday
        builder.append(json.optString("birthday"));

        // Note
        builder.append(json.optString("note"));

        // Address fields
        appendSortedFieldHashes(builder, json.optJSONArray("address"), ADDRESS_FIELDS);

        // Phone fields
        appendSortedFieldHashes(builder, json.optJSONArray("phone"), PHONE_FIELDS);

        return CryptoHelper.md5Hex(builder.toString());
    }


    /**
     * Folds one contact's data rows into a single JSON object. List kinds are collected into
     * arrays, and single-value kinds are set directly, so a later row of the same kind overwrites
     * an earlier one. A row with any other mimetype is ignored.
     */
    public static JSONObject contactRowsToJson(ArrayList contactRows) {
        JSONObject res = new JSONObject();
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        JSONArray addresses = new JSONArray();

        try {
            // The list must hold only ContentValues; the cast is unchecked, so any other element
            // fails with ClassCastException here.
            for (ContentValues row : (ArrayList<ContentValues>) contactRows) {
                String mimetype = row.getAsString(ContactsContract.Data.MIMETYPE);

                // Mimetypes are compared against these exact short strings, and each row must have
                // one; a null mimetype throws NullPointerException.
                if (mimetype.equals("email_v2")) {
                    JSONObject email = new JSONObject();
                    // org.json's put with a null value removes the key, so a null column leaves
                    // the key absent rather than null. jsonToContactRows then skips it through
                    // has().
                    email.put("address", row.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    email.put("type", emailTypeToString(row.getAsInteger(ContactsContract.CommonDataKinds.Email.TYPE)));

                    emails.put(email);
                } else if (mimetype.equals("phone_v2")) {
                    JSONObject phone = new JSONObject();

                    phone.put("number", row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phone.put("type", phoneTypeToString(row.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE)));

                    phones.put(phone);
                } else if (mimetype.equals("postal-address_v2")) {
                    JSONObject address = new JSONObject();

                    address.put("street", row.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    address.put("city", row.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    address.put("region", row.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    address.put("postcode", row.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    address.put("country", row.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    // The address type goes through the email mapping, so only HOME, WORK and
                    // OTHER labels are produced for addresses.
                    address.put("type", emailTypeToString(row.getAsInteger(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));

                    addresses.put(address);
                } else if (mimetype.equals("nickname")) {
                    // Reads the nickname from data1, the column name behind Phone.NUMBER.
                    res.put("nickname", row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
                } else if (mimetype.equals("name")) {
                    res.put("given_name", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    res.put("family_name", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    res.put("middle_name", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                    res.put("prefix", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                    res.put("suffix", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                    res.put("phonetic_given_name", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                    res.put("phonetic_family_name", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                    res.put("phonetic_middle_name", row.getAsString(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                } else if (mimetype.equals("organization")) {
                    res.put("company", row.getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    res.put("title", row.getAsString(ContactsContract.CommonDataKinds.Organization.TITLE));
                    res.put("department", row.getAsString(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                } else if (mimetype.equals("note")) {
                    res.put("note", row.getAsString(ContactsContract.CommonDataKinds.Note.NOTE));
                } else if (mimetype.equals("contact_event")) {
                    // TYPE is unboxed to int, so a contact_event row must carry it. Only birthday
                    // events are kept.
                    int type = row.getAsInteger(ContactsContract.CommonDataKinds.Event.TYPE);
                    if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        res.put("birthday", row.getAsString(ContactsContract.CommonDataKinds.Event.START_DATE));
                    }
                }
            }

            // Emails
            if (emails.length() > 0) {
                res.put("email", emails);
            }

            // Addresses
            if (addresses.length() > 0) {
                res.put("address", addresses);
            }

            // Phones
            if (phones.length() > 0) {
                res.put("phone", phones);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * Creates an MD5 hex string of each row and its fields, in order that the order won't matter
     * when calculating a hash for the entire row set.
     * @param builder StringBuilder to append to
     * @param rows JSONArray of rows to calculate the hash
     * @param fields Fields in rows to calculate the hash
     */
    private static void appendSortedFieldHashes(StringBuilder builder, JSONArray rows, String[] fields) {
        if (rows == null || rows.length() == 0) {
            return;
        }

        try {
            // One hash per entry, taken before sorting. If any element is not an object, the
            // JSONException skips the whole loop, and nothing from this list is appended.
            String[] rowHashes = new String[rows.length()];
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Field values are joined without a separator in the order of the fields array; a
                // missing field contributes "".
                String rowHashContents = "";
                for (String field : fields) {
                    rowHashContents += row.optString(field);
                }

                rowHashes[i] = CryptoHelper.md5Hex(rowHashContents);
            }

            Arrays.sort(rowHashes);
            for (String row : rowHashes) {
                builder.append(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the alarm string written by toCalendarValues into reminder rows that use the default
     * method. For "-15,-60" the minutes are 15 and 60. A positive stored value becomes 0 minutes.
     * Any entry that is not an integer makes the method return null.
     */
    public static ContentValues[] parseAlarms(ContentValues newVals) {
        ContentValues[] alarms = null;
        String alarmList = newVals.getAsString("alarm");
        if (alarmList != null) {
            // split drops trailing empty strings, but an empty alarm string still yields one ""
            // element, which fails to parse.
            String[] minutes = alarmList.split(",");
            alarms = new ContentValues[minutes.length];
            try {
                for (int i = 0; i < minutes.length; i++) {
                    ContentValues alarm = new ContentValues(2);
                    alarm.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);
                    Integer min = Integer.valueOf(minutes[i]);
                    alarm.put(CalendarContract.Reminders.MINUTES,min > 0 ? 0 : -min);
                    alarms[i] = alarm;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        return alarms;
    }
    
    /**
     * Inverse of phoneTypeToString for the seven named labels; null and any other label give
     * TYPE_OTHER.
     */
    public static int parsePhoneType(String type) {
        int dbType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        if (type != null) {
            if (type.equals("HOME")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            } else if (type.equals("MOBILE")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            } else if (type.equals("WORK")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            } else if (type.equals("FAX_WORK")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
            } else if (type.equals("FAX_HOME")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
            } else if (type.equals("PAGER")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
            } else if (type.equals("OTHER_FAX")) {
                dbType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
            }
        }
        return dbType;
    }

    /**
     * Builds the summary row for one contact: the first email address, one number each for mobile,
     * work and home, the content hash, and the full JSON in raw_data. A string field that cannot
     * be filled is "".
     */
    public static ContentValues jsonToContactValues(JSONObject json) {
        ContentValues values = new ContentValues();

        try {
            // E-mail
            JSONArray emails = json.optJSONArray("email");
            if (emails == null) {
                values.put("email", "");
            } else {
                // Only the first entry counts. An empty array throws here, and the catch then
                // skips the phone and hash columns.
                values.put("email", emails.getJSONObject(0).getString("address"));
            }

            // Phones
            JSONArray phones = json.optJSONArray("phone");
            String mobile = "";
            String telWork = "";
            String telHome = "";
            if (phones != null) {
                // When several phones share a type, the last one wins; types other than MOBILE,
                // WORK and HOME are not summarised. An entry without type or number aborts the
                // rest of the try block.
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject entry = phones.getJSONObject(i);
                    String type = entry.getString("type");
                    if (type.equals("MOBILE")) {
                        mobile = entry.getString("number");
                    } else if (type.equals("WORK")) {
                        telWork = entry.getString("number");
                    } else if (type.equals("HOME")) {
                        telHome = entry.getString("number");
                    }
                }
            }

            values.put("mobile", mobile);
            values.put("tel_work", telWork);
            values.put("tel_home", telHome);

            // Hash
            values.put("hash", ContactJsonConverter.buildContactHash(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Written outside the try, so raw_data is present even when a JSON error cut the other
        // columns short.
        values.put("raw_data", json.toString());
        return values;
    }

    /**
     * Codes outside the seven named ones, and null, collapse to "OTHER"; restoring then yields
     * TYPE_OTHER.
     */
    public static String phoneTypeToString(Integer dbType) {
        String res = null;
        if (dbType == null) {
            res = "OTHER";
        } else switch (dbType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                res = "HOME";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                res = "MOBILE";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                res = "WORK";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                res = "FAX_WORK";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                res = "FAX_HOME";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                res = "PAGER";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                res = "OTHER_FAX";
                break;
            default:
                res = "OTHER";
                break;
        }
        return res;
    }

    /**
     * Splits a contact JSON object into a list of column maps, one per provider data row, each
     * tagged with its full content item mimetype. The data column numbers follow the
     * ContactsContract kinds: for organisations data1 is company, data4 title and data5
     * department. A JSONException stops the conversion and returns the rows built so far.
     */
    public static ArrayList jsonToContactRows(JSONObject json) {
        ArrayList operations = new ArrayList();
        try {
            // Name fields
            HashMap nameMap = new HashMap();
            boolean hasName = false;
            // All present name fields go into a single structured-name row, keyed by the matching
            // column at the same index.
            for (int i = 0; i < NAME_FIELDS.length; i++) {
                if (json.has(NAME_FIELDS[i])) {
                    hasName = true;
                    nameMap.put(NAME_COLUMNS[i], json.getString(NAME_FIELDS[i]));
                }
            }

            if (hasName) {
                nameMap.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                operations.add(nameMap);
            }



            // Nickname
            if (json.has("nickname")) {
                HashMap nicknameMap = new HashMap();
                nicknameMap.put("mimetype", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                nicknameMap.put("data1", json.getString("nickname"));
                operations.add(nicknameMap);
            }

            // Company (for orgs)
            HashMap orgMap = new HashMap();
            boolean org = false;
            // Company, title and department share one organisation row, added if any of them is
            // present.
            if (json.has("company")) {
                org = true;
                orgMap.put("data1", json.getString("company"));
            }

            if (json.has("title")) {
                org = true;
                orgMap.put("data4", json.getString("title"));
            }

            if (json.has("department")) {
                org = true;
                orgMap.put("data5", json.getString("department"));
            }

            if (org) {
                orgMap.put("mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                operations.add(orgMap);
            }

            // Note
            if (json.has("note")) {
                HashMap noteMap = new HashMap();
                noteMap.put("mimetype", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                noteMap.put("data1", json.getString("note"));
                operations.add(noteMap);
            }

            // Birthday
            if (json.has("birthday")) {
                HashMap eventMap = new HashMap();
                eventMap.put("mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                eventMap.put("data1", json.getString("birthday"));
                // Type codes are stored as strings, like the other data2 values below.
                eventMap.put("data2", String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
                operations.add(eventMap);
            }


            // Emails
            if (json.has("email")) {
                JSONArray emails = json.getJSONArray("email");
                for (int i = 0; i < emails.length(); i++) {
                    HashMap emailMap = new HashMap();
                    emailMap.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    emailMap.put("data1", emails.getJSONObject(i).getString("address"));
                    // Each entry must have both address and type; getString throws on either being
                    // missing, which ends the whole conversion.
                    emailMap.put("data2", String.valueOf(parseEmailType(emails.getJSONObject(i).getString("type"))));
                    operations.add(emailMap);
                }
            }

            if (json.has("phone")) {
                // Phones
                JSONArray phones = json.getJSONArray("phone");
                for (int i = 0; i < phones.length(); i++) {
                    HashMap phoneMap = new HashMap();
                    phoneMap.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    phoneMap.put("data1", phones.getJSONObject(i).getString("number"));
                    phoneMap.put("data2", String.valueOf(parsePhoneType(phones.getJSONObject(i).getString("type"))));
                    operations.add(phoneMap);
                }
            }
            if (json.has("address")) {
                // Addresses
                JSONArray addresses = json.getJSONArray("address");
                for (int i = 0; i < addresses.length(); i++) {
                    HashMap addressMap = new HashMap();
                    addressMap.put("mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    JSONObject address = addresses.getJSONObject(i);
                    // Address parts are optional: a missing key leaves its column out, but the row
                    // is still added.
                    if (address.has("street")) {
                        addressMap.put("data4",  address.getString("street"));
                    }
                    if (address.has("city")) {
                        addressMap.put("data7",  address.getString("city"));
                    }
                    if (address.has("region")) {
                        addressMap.put("data8",  address.getString("region"));
                    }
                    if (address.has("postcode")) {
                        addressMap.put("data9",  address.getString("postcode"));
                    }
                    if (address.has("country")) {
                        addressMap.put("data10",  address.getString("country"));
                    }
                    if (address.has("type")) {
                        // Address types use the email mapping, so they can be home, work or other
                        // only.
                        addressMap.put("data2",  String.valueOf(parseEmailType(address.getString("type"))));
                    }

                    operations.add(addressMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return operations;
    }

}
