package com.mivorio.dev710560.app882923;

import android.net.Uri;

/** Prepares the links that the web screen hands to other apps. */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /**
     * The link to put in the intent. The int is the caller's opaque tag for the kind of link;
     * this build does not interpret it, and the link goes on as it is.
     */
    public static Uri prepareUri(Uri uri, int tag) {
        return uri;
    }

    /** The link to hand to an outside app: its scheme in lower case, as intent filters expect. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
