package com.mivorio.dev449071.app469452;

import android.net.Uri;

/**
 * Tells what kind of link a URI is and how to show it.
 */
final class UriChecker {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriChecker() {}

    /** A link to the app itself. */
    static boolean isSpecialUri(Uri uri) {
        // The scheme must match exactly, so "Mivorio:" is not special.
        return "mivorio".equals(uri.getScheme());
    }

    /** Links that the web view shows itself. */
    static boolean loadsInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme, such as a relative link, also loads in the web view.
        return scheme == null || "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** A tel: link with the number's spaces, dashes, dots and brackets taken out. */
    static Uri normalize(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return uri;
        }
        // "tel:+1 (555) 123-4567" gives "tel:+15551234567". The scheme is kept as it is.
        return Uri.parse(uri.getScheme() + ":" + number.replaceAll("[\\s\\-.()/]", ""));
    }

    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long link for a message. */
    static String formatForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // The result is exactly 60 characters: 59 kept and one ellipsis.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
