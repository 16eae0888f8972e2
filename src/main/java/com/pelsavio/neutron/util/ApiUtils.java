package com.pelsavio.neutron.util;

import android.net.Uri;

public class ApiUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for a path that is not an absolute http(s) URL, such as "Camera Uploads/a.jpg".
     */
    public static boolean isRelative(String url) {
        return !url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Turns a node URL into the request URL that the query is appended to. Characters a URL may
     * not hold (spaces, non-ASCII) are percent-encoded; URL syntax and existing %XX escapes are
     * kept, so an already encoded URL comes back unchanged.
     */
    public static String buildApiUrl(String url) {
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%");
    }
}
