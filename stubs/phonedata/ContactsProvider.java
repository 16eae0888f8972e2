/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), for development
 * and tests only. Tables raw_contacts and data, as ContactsContract names them; phone_lookup/<number>
 * finds the display name of the contacts holding a matching phone number. No aggregation: each
 * raw contact is its own contact. As on a phone, a change to a raw contact's data raises its
 * version, a name row without data1 gets its display name built from the name parts, and
 * deleting a raw contact only flags it deleted unless the caller is a sync adapter.
 */
package phonedata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Keeps raw contacts and their data rows in SQLite, with triggers that raise a raw contact's
 * version and remove its data rows when the raw contact is truly deleted, and answers phone_lookup
 * by comparing the number with every phone row of the raw contacts not flagged deleted.
 */
public class ContactsProvider extends SqliteTableProvider {

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " starred INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + data + ")",
            "CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN"
                    + " UPDATE raw_contacts SET version=version+1 WHERE _id=new.raw_contact_id; END",
            "CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN"
                    + " UPDATE raw_contacts SET version=version+1 WHERE _id=new.raw_contact_id; END",
            "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
                    + " UPDATE raw_contacts SET version=version+1 WHERE _id=old.raw_contact_id; END",
            "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
                    + " DELETE FROM data WHERE raw_contact_id=old._id; END",
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only raw_contacts and data, each with an optional id, are routed here, so contacts,
        // entities and other ContactsContract paths throw IllegalArgumentException, unlike the
        // phone, which serves them.
        if (path.isEmpty() || path.size() > 2 || !(path.get(0).equals("raw_contacts") || path.get(0).equals("data"))) {
            return null;
        }
        Route route = new Route(path.get(0));
        return path.size() == 2 ? route.id(path.get(1)) : route;
    }

    @Override
    protected void beforeInsert(Uri uri, Route route, ContentValues values) {
        // Names are built only from parts on insert; a name row given just data1 keeps its parts
        // empty, whereas the phone's provider splits the display name into parts.
        if (route.table.equals("data") && NAME.equals(values.getAsString("mimetype")) && values.get("data1") == null) {
            // display name = prefix given middle family, suffix (data4, data2, data5, data3, data6)
            StringBuilder name = new StringBuilder();
            for (String key : new String[] { "data4", "data2", "data5", "data3" }) {
                String part = values.getAsString(key);
                if (part != null && part.length() > 0) {
                    name.append(name.length() > 0 ? " " : "").append(part);
                }
            }
            String suffix = values.getAsString("data6");
            if (suffix != null && suffix.length() > 0) {
                name.append(name.length() > 0 ? ", " : "").append(suffix);
            }
            if (name.length() > 0) {
                values.put("data1", name.toString());
            }
        }
    }

    @Override
    protected int delete(Uri uri, Route route, String where, String[] args) {
        if (route.table.equals("raw_contacts") && !"true".equals(uri.getQueryParameter("caller_is_syncadapter"))) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update("raw_contacts", deleted, where, args);
        }
        return super.delete(uri, route, where, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("phone_lookup")) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        // content://com.android.contacts/phone_lookup/<number>: one row per matching contact
        String[] columns = projection != null ? projection
                : new String[] { "_id", "display_name", "number", "type", "label" };
        MatrixCursor result = new MatrixCursor(columns);
        Cursor phones = db.rawQuery("SELECT d.raw_contact_id, d.data1, d.data2, d.data3, (SELECT n.data1 FROM data n"
                + " WHERE n.raw_contact_id=d.raw_contact_id AND n.mimetype=? AND n.data1 IS NOT NULL) FROM data d"
                + " JOIN raw_contacts r ON r._id=d.raw_contact_id WHERE r.deleted=0 AND d.mimetype=? ORDER BY d.raw_contact_id, d._id",
                new String[] { NAME, PHONE });
        long lastId = -1;
        while (phones.moveToNext()) {
            if (phones.getLong(0) == lastId || !PhoneNumberUtils.compare(path.get(1), phones.getString(1))) {
                continue;
            }
            lastId = phones.getLong(0);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];
                // Any column other than these five gives null in this stub.
                row[i] = column.equals("_id") || column.equals("contact_id") ? phones.getLong(0)
                        : column.equals("display_name") ? (phones.isNull(4) ? phones.getString(1) : phones.getString(4))
                        : column.equals("number") ? phones.getString(1)
                        : column.equals("type") ? phones.getString(2)
                        : column.equals("label") ? phones.getString(3) : null;
            }
            result.addRow(row);
        }
        phones.close();
        return result;
    }
}
