/*
 * STAND-IN: the ad service is not part of this build. This plain stand-in lets the screens' ad
 * calls run; it loads nothing and leaves the ad layout empty.
 */
package com.mivorio.dev710560.app882923;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void onRestart() {
    }
}
