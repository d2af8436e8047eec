package com.mivorio.dev710560.app882923;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links that the web screen hands on. */
public final class IntentUtils {

    /** Extra naming the asset page that a screen opens at. */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev710560.app882923.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /** An intent that hands the link to another app: sms and smsto links compose a message. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an internal link, mivorio://Screen/page: the screen is a class name relative to the
     * package, and the page, if any, is handed on as the NAVIGATION_PAGE extra.
     * Returns false when no such screen exists.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
