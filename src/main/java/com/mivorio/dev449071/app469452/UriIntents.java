package com.mivorio.dev449071.app469452;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns web page links into links that another app opens.
 */
final class UriIntents {
    private UriIntents() {}

    /** The link as it is handed to another app; flags is passed on by the callers unexplained. */
    static Uri encode(Uri uri, int flags) {
        // The link is returned unchanged.
        return uri;
    }

    /** An intent: link as the data it names, or its browser fallback; any other link as it is. */
    static Uri toAppUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // A malformed intent: link throws URISyntaxException to the caller.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            if (intent.getData() != null) {
                return intent.getData();
            }
            // The fallback is used only when the intent names no data.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null) {
                return Uri.parse(fallback);
            }
        }
        // An intent: link with neither data nor fallback is returned as it came.
        return uri;
    }
}
