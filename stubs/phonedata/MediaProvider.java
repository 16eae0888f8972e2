/*
 * Stand-in for the phone's media store (authority media), for development and tests only. One
 * table, files, whose rows point at real files (_data); content://media/<volume>/file shows all
 * of a volume's rows, content://media/<volume>/images|audio|video/media the rows of that
 * media_type, each also with /<id>. An insert fills in what it lacks from _data: name, title,
 * MIME type, size and dates. scan(path) does what the phone's media scanner does for a path that
 * MediaScannerConnection.scanFile was given: it adds, refreshes or removes that file's row.
 */
package phonedata;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MediaProvider extends SqliteTableProvider {

    private static final List<String> TYPES = Arrays.asList("file", "images", "audio", "video");
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        String[] pairs = ("jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp webp image/webp"
                + " heic image/heic mp3 audio/mpeg m4a audio/mp4 aac audio/aac ogg audio/ogg wav audio/x-wav"
                + " flac audio/flac amr audio/amr mid audio/midi mp4 video/mp4 3gp video/3gpp mkv video/x-matroska"
                + " webm video/webm mov video/quicktime avi video/avi").split(" ");
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT NOT NULL,"
                    + " media_type INTEGER NOT NULL DEFAULT 0, _data TEXT, _size INTEGER, _display_name TEXT,"
                    + " title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER)",
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        int type = path.size() < 2 ? -1 : TYPES.indexOf(path.get(1));
        int id = type == 0 ? 2 : 3;
        if (type < 0 || (type > 0 && (path.size() < 3 || !path.get(2).equals("media"))) || path.size() > id + 1) {
            return null;
        }
        Route route = new Route("files").filter("volume_name=?", path.get(0));
        route.implied.put("volume_name", path.get(0));
        if (type > 0) {
            route.filter("media_type=?", type);
            route.implied.put("media_type", type);
        }
        return path.size() == id + 1 ? route.id(path.get(id)) : route;
    }

    @Override
    protected void beforeInsert(Uri uri, Route route, ContentValues values) {
        String path = values.getAsString("_data");
        if (path == null) {
            return;
        }
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = MIME_TYPES.get(name.substring(dot + 1).toLowerCase());
        putIfAbsent(values, "_display_name", name);
        putIfAbsent(values, "title", dot > 0 ? name.substring(0, dot) : name);
        putIfAbsent(values, "mime_type", mime);
        putIfAbsent(values, "media_type", mime == null ? 0 : mime.startsWith("image") ? 1 : mime.startsWith("audio") ? 2 : 3);
        putIfAbsent(values, "date_added", System.currentTimeMillis() / 1000);
        if (file.exists()) {
            putIfAbsent(values, "_size", file.length());
            putIfAbsent(values, "date_modified", file.lastModified() / 1000);
        }
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (values.get(key) == null && value != null) {
            values.put(key, value.toString());
        }
    }

    /** Adds, refreshes or (when the file is gone) removes the external row of this path. */
    public void scan(String path) {
        Uri files = Uri.parse("content://media/external/file");
        File file = new File(path);
        Cursor c = query(files, new String[] { "_id" }, "_data=?", new String[] { path }, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (!file.exists()) {
            if (id != -1) {
                delete(files, "_data=?", new String[] { path });
            }
        } else if (id == -1) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            insert(files, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("_size", file.length());
            values.put("date_modified", file.lastModified() / 1000);
            update(files, values, "_id=?", new String[] { String.valueOf(id) });
        }
    }

    @Override
    protected void changed(Uri uri) {
        super.changed(uri);
        // observers of the images, audio and video collections also hear of changes made through "file"
        for (int type = 1; uri.getPathSegments().get(1).equals("file") && type < TYPES.size(); type++) {
            getContext().getContentResolver().notifyChange(
                    Uri.parse("content://media/" + uri.getPathSegments().get(0) + "/" + TYPES.get(type) + "/media"), null);
        }
    }
}
