package com.mivorio.dev710560.app882923;

import android.content.Context;

/** The title that a share text names when the track gives none. */
public final class DefaultTitles {

    private DefaultTitles() {
    }

    /** The app's name; the screens pass -1 as the index, which names no track of their own. */
    public static String getTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
