/*
 * Translates the numeric error codes of backup tasks. mapErrorCode folds many raw codes into a
 * smaller set of action codes, isPauseCode says whether a code means pause, and errorMessage turns
 * some codes into text for the user. The outputs of the mapping feed the other two: raw 20048
 * becomes 20, which isPauseCode accepts, and raw 27 becomes 1, which errorMessage can describe.
 */
package com.lanvovex.privatebackup.b;

import android.content.Context;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;

public class ErrorCodes {


    /**
     * Only code 20 counts as a pause; every other value, negative ones included, gives false.
     */
    public static boolean isPauseCode(int error) {
        switch (error) {
            case 20:
                return true;
        }

        return false;
    }

    // Maps a raw error code to an action error code; unknown codes give -1.
    public static int mapErrorCode(int rawErrorCode) {
        switch (rawErrorCode) {
            // Several raw codes share one action code, so 18, 20004 and 20020 all give 22; the
            // negative results -2 and -3 come only from 25 and 28.
            case 18:
            case 20004:
            case 20020:
                return 22;
            case 19:
            case 21:
                return 52;
            case 22:
                return 51;
            case 23:
                return 53;
            case 25:
                return -2;
            case 26:
            case 20005:
            case 20006:
            case 26016:
                return 3;
            case 27:
                return 1;
            case 28:
                return -3;
            case 29:
                return 2;
            case 20008:
                return 11;
            case 20023:
                return 10;
            case 20044:
            case 20046:
                return 13;
            case 20048:
                return 20;
            default:
                MbrLogger.error("ActionErrorCode", "unknown error: " + rawErrorCode);
                return -1;
        }
    }

    /**
     * Returns null for any code other than 1, 3, 30, 31 and 32, so callers must handle a missing
     * message.
     */
    public static String errorMessage(Context context, int error) {
        String message = null;
        switch (error) {
            case 30:
            case 31:
                message = context.getResources().getString(R.string.notification_wifi_error);
                break;
            case 32:
                message = context.getResources().getString(R.string.notification_ac_not_met);
                break;
            case 1:
            case 3:
                // For codes 1 and 3 the text depends on connectivity at the moment of the call: a
                // network error with no connection, a server error otherwise.
                message = NetworkUtil.isNetworkAvailable(context) ?
                        context.getResources().getString(R.string.notification_server_error) :
                        context.getResources().getString(R.string.notification_network_error);
                break;
        }
        return message;
    }


}
