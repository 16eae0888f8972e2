/*
 * Stand-in for the phone's SMS provider (authority sms), for development and tests only. One
 * table, sms, with the Telephony.Sms column names, reached as content://sms, content://sms/<box>
 * (inbox, sent, draft, outbox, failed, queued: the box is the message type) and either with
 * /<id>. As on a phone, an insert gets the box's type (inbox when content://sms is given none),
 * the current date when it has none, read=1 outside the inbox, and a thread_id shared by the
 * messages of one address. There is no default-SMS-app check: every caller may write.
 */
package phonedata;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends SqliteTableProvider {

    private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, creator TEXT)",
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        Route route = new Route("sms");
        int next = 0;
        if (!path.isEmpty() && BOXES.indexOf(path.get(0)) > 0) {
            route.filter("type=?", BOXES.indexOf(path.get(0)));
            route.implied.put("type", BOXES.indexOf(path.get(0)));
            next = 1;
        }
        if (path.size() == next + 1) {
            route.id(path.get(next));
        } else if (path.size() > next) {
            return null;
        }
        return route;
    }

    @Override
    protected void beforeInsert(Uri uri, Route route, ContentValues values) {
        if (values.getAsInteger("type") == null) {
            values.put("type", 1);
        }
        if (values.get("date") == null) {
            values.put("date", System.currentTimeMillis());
        }
        if (values.getAsInteger("type") != 1) {
            values.put("read", 1);
        }
        String address = values.getAsString("address");
        if (values.get("thread_id") == null && address != null) {
            Cursor c = db.rawQuery("SELECT IFNULL((SELECT thread_id FROM sms WHERE address=? LIMIT 1),"
                    + " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))", new String[] { address });
            c.moveToFirst();
            values.put("thread_id", c.getLong(0));
            c.close();
        }
    }
}
