package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456013's jobs: the same as Audio456008's, run on this screen (see Audio456008Test). */
public class Audio456013Test extends Audio456008Test {

    public static class Manager013 extends Audio456013_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456013Test() {
        super(Audio456013.class, Audio456013_PlaylistManager.class, Manager013.class, R.array.Audio456013_track_titles, R.string.year, "2001");
    }
}
