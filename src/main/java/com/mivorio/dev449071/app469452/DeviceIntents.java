package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Intents that hand links to other apps or to the app's own screens.
 */
final class DeviceIntents {
    private DeviceIntents() {}

    /** An sms or smsto link as an Intent that writes the message. */
    static Intent buildIntent(Uri uri, String type) {
        // type is not used; the uri alone decides the recipient.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** An app link such as mivorio:/page2.html opens that page of the app's web page screen. */
    static boolean handleUri(Activity activity, Uri uri) {
        String page = uri.getPath();
        if (page == null || page.length() == 0) {
            return false;
        }
        Intent intent = new Intent(activity, Custompage251334.class);
        // A path without a leading slash gets one: "page2.html" becomes "/page2.html".
        intent.putExtra("com.mivorio.dev449071.app469452.NAVIGATION_PAGE", page.startsWith("/") ? page : "/" + page);
        activity.startActivity(intent);
        return true;
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when there is none. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens appUri, or webUrl when no app takes appUri. */
    static void openLink(Context context, String appUri, String webUrl) {
        try {
            openUrl(context, appUri);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                // nothing can open it
            }
        }
    }

    static boolean isAmazon() {
        // The comparison ignores case, so "AMAZON" matches too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon app id of a details?id= sublink, or "" for any other sublink. */
    static String getAppId(String sublink) {
        if (sublink.startsWith("details?id=")) {
            // For "details?id=a.b" this gives "android?p=a.b".
            return "android?p=" + sublink.substring("details?id=".length());
        }
        return "";
    }

    /** This build is published on Google Play and Amazon only. */
    static boolean isAlternativeStore() {
        return false;
    }

    static String getAlternativeStoreLink(Context context, String sublink) {
        return null;
    }
}
