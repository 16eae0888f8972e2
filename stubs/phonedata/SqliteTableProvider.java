/*
 * Stand-in for the phone's own data providers, for development and tests only: the base of the
 * contacts, calendar, call log, SMS and media store stand-ins that Robolectric hosts (see
 * PhoneData). Each provider keeps its tables in its own in-memory SQLite database; a subclass
 * gives the schema and maps each URI to a table, a filter and the values an insert there implies.
 * Selection, projection and sort order go to SQLite as they are; "/<id>" suffixes filter on _id;
 * applyBatch runs in one transaction, with back-references handled by ContentProviderOperation.
 */
package phonedata;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class SqliteTableProvider extends ContentProvider {

    /** Where a URI points: a table, a filter on it, and the values an insert there implies. */
    protected static final class Route {
        final String table;
        String where;
        final ArrayList<String> args = new ArrayList<String>();
        final ContentValues implied = new ContentValues();
        boolean item;

        Route(String table) {
            this.table = table;
        }

        Route filter(String clause, Object arg) {
            where = where == null ? clause : where + " AND " + clause;
            args.add(String.valueOf(arg));
            return this;
        }

        Route id(String segment) {
            item = true;
            return filter("_id=?", Long.parseLong(segment));
        }
    }

    protected SQLiteDatabase db;

    /** CREATE TABLE / CREATE TRIGGER statements. */
    protected abstract String[] schema();

    /** The route of a URI, or null when the real provider would not know it. */
    protected abstract Route route(Uri uri);

    /** Fills in what the real provider adds or checks before a row is inserted. */
    protected void beforeInsert(Uri uri, Route route, ContentValues values) {
    }

    protected int delete(Uri uri, Route route, String where, String[] args) {
        return db.delete(route.table, where, args);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    /** Empties every table and restarts the ids, as on a fresh phone. */
    public void clear() {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%'", null);
        while (c.moveToNext()) {
            db.execSQL("DELETE FROM " + c.getString(0));
        }
        c.close();
    }

    private Route routeOf(Uri uri) {
        Route route = null;
        try {
            route = route(uri);
        } catch (NumberFormatException e) {
            // a non-numeric id segment: unknown, as below
        }
        if (route == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return route;
    }

    private static String and(String a, String b) {
        return a == null ? b : (b == null || b.length() == 0) ? a : a + " AND (" + b + ")";
    }

    private static String[] concat(ArrayList<String> a, String[] b) {
        ArrayList<String> all = new ArrayList<String>(a);
        if (b != null) {
            all.addAll(Arrays.asList(b));
        }
        return all.toArray(new String[0]);
    }

    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route route = routeOf(uri);
        Cursor cursor = db.query(route.table, projection, and(route.where, selection),
                concat(route.args, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route route = routeOf(uri);
        if (route.item) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.putAll(route.implied);
        beforeInsert(uri, route, row);
        long id = db.insertOrThrow(route.table, null, row);
        changed(uri);
        return uri.buildUpon().clearQuery().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route route = routeOf(uri);
        int count = db.update(route.table, values, and(route.where, selection), concat(route.args, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route route = routeOf(uri);
        int count = delete(uri, route, and(route.where, selection), concat(route.args, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
