package com.mivorio.dev842139.app1022815;

import android.net.Uri;

/**
 * Turns the links a page meets into the data of the intents that hand them to other apps.
 */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    /**
     * The link as an intent carries it. Intent filters match schemes case-sensitively, so the
     * scheme is lower-cased. requestCode is the caller's code for the kind of link.
     */
    public static Uri convertUri(Uri uri, int requestCode) {
        // A relative URI has no scheme and comes back unchanged.
        return uri.normalizeScheme();
    }

    /** The link as an outside app opens it. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
