package com.mivorio.dev710560.app882923;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tests and conversions of the links that the web screen meets. */
public final class UriUtils {

    private UriUtils() {
    }

    /** Links to the app's own screens use the scheme "mivorio". */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as shown to the user: without the "scheme://" in front where it has one. */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        int start = url.indexOf("://");
        return start < 0 ? url : url.substring(start + 3);
    }

    /** The tel: link with the number's separators taken out, ready for a dialer. */
    public static Uri getPhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** True for a video player page made to be embedded in another page. */
    public static boolean isVideoEmbed(Uri uri) {
        String path = uri.getPath();
        return path != null && path.startsWith("/embed/");
    }

    /** The watch page of an embedded video's display URL. */
    public static String formatVideoUrl(String url) {
        return url.replace("/embed/", "/watch?v=");
    }
}
