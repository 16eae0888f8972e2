/*
 * Stand-ins for the phone's own data providers, for development and tests only: the single entry
 * point that registers the contacts, calendar, call log, SMS and media store stand-ins with
 * Robolectric under the real authorities, empties them, and runs the media scanner stand-in.
 * Call install() inside a Robolectric environment (a test, or the app's start under Robolectric);
 * Robolectric forgets registered providers after each test, so install again in each one.
 */
package phonedata;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.ArrayList;

public final class PhoneData {

    private static final ArrayList<SqliteTableProvider> installed = new ArrayList<SqliteTableProvider>();
    private static MediaProvider media;

    private PhoneData() {
    }

    /** Registers fresh, empty providers for com.android.contacts, com.android.calendar, call_log, sms and media. */
    public static synchronized void install() {
        installed.clear();
        installed.add(Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts"));
        installed.add(Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar"));
        installed.add(Robolectric.setupContentProvider(CallLogProvider.class, "call_log"));
        installed.add(Robolectric.setupContentProvider(SmsProvider.class, "sms"));
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        installed.add(media);
    }

    /** Empties every installed provider. */
    public static synchronized void clear() {
        for (SqliteTableProvider provider : installed) {
            provider.clear();
        }
    }

    /** Indexes the paths that MediaScannerConnection.scanFile was given since the last call. */
    public static synchronized void scanMedia() {
        for (String path : new ArrayList<String>(ShadowMediaScannerConnection.getSavedPaths())) {
            media.scan(path);
        }
        ShadowMediaScannerConnection.reset();
    }
}
