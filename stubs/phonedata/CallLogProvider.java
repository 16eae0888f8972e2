/*
 * Stand-in for the phone's call log provider (authority call_log), for development and tests
 * only. One table, calls, with the CallLog.Calls column names, reached as content://call_log/calls
 * and content://call_log/calls/<id>. Like the phone's provider, insert takes any call_log URI, so
 * inserts to CallLog.CONTENT_URI (content://call_log) land in calls too.
 */
package phonedata;

import android.net.Uri;

import java.util.List;

public class CallLogProvider extends SqliteTableProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
                    + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER,"
                    + " numberlabel TEXT, countryiso TEXT, is_read INTEGER)",
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) {
            return new Route("calls");
        }
        if (path.size() > 2 || !path.get(0).equals("calls")) {
            return null;
        }
        return path.size() == 2 ? new Route("calls").id(path.get(1)) : new Route("calls");
    }
}
