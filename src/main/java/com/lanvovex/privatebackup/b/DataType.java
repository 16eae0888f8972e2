/*
 * Gives each kind of backup data its own bit, so a set of kinds can be carried as a single int
 * mask. Callers build masks with getMask, test them with matches, turn an int back into an EnumSet
 * with typesFor, and pick a display string with getTitleResId. getAvailableMask limits the mask to
 * what the device supports.
 */
package com.lanvovex.privatebackup.b;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanvovex.privatebackup.R;

import java.util.EnumSet;
import java.util.Iterator;

public enum DataType {
    contact(1 << 0),
    calendar(1 << 1),
    call_history(1 << 2),
    text_history(1 << 3),
    image(1 << 4),
    audio(1 << 5),
    video(1 << 6);

    private final static int FirstMediaMask = 1 << 4;
    private final int mask;

    DataType(int mask) {
        this.mask = mask;
    }

    public static int getAvailableMask(Context context) {
        final boolean hasTelephony = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // With telephony, 0x7F sets all seven bits; without it, 0x73 clears bits 2 and 3, which
        // drops call_history and text_history.
        return hasTelephony ? 0x7F : 0x73; // all or contact + calendar + media only
    }

    public int getMask() {
        return mask;
    }

    public boolean matches(int types) {
        // True when any bit is shared; every mask is below 1 << 7, so the AND can never be
        // negative.
        return (mask & types) > 0;
    }

    public boolean isMedia() {
        // Media bits start at 16, so this holds only for image, audio and video, the same three
        // that mediaTypes returns.
        return mask >= FirstMediaMask;
    }

    public static EnumSet<DataType> mediaTypes() {
        return EnumSet.of(image, audio, video);
    }

    public static EnumSet<DataType> typesFor(int categories) {
        // Starts from all seven types and drops each one whose bit is not set; for example,
        // typesFor(0x11) keeps contact (1) and image (16).
        EnumSet<DataType> set = EnumSet.allOf(DataType.class);
        Iterator<DataType> ts = set.iterator();
        while (ts.hasNext()) {
            final DataType t = ts.next();
            if (!t.matches(categories))
                set.remove(t);
        }
        return set;
    }

    public int getTitleResId() {
        int id = 0;
        switch (this) {
            case contact:
                id = R.string.itemtitle_contact;
                break;
            case calendar:
                id = R.string.itemtitle_calendar;
                break;
            case call_history:
                id = R.string.itemtitle_callhis;
                break;
            case text_history:
                id = R.string.itemtitle_smshis;
                break;
            case image:
                id = R.string.itemtitle_photos;
                break;
            case audio:
                id = R.string.itemtitle_music;
                break;
            case video:
                id = R.string.itemtitle_videos;
                break;
        }
        return id;
    }
}
