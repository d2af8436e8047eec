/*
 * STAND-IN: part of the ad stand-in (see AdHelper); only the placement the screens name.
 */
package com.mivorio.dev710560.app882923;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
