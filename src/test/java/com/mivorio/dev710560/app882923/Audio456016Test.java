package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456016's jobs: the same as Audio456008's, run on this screen (see Audio456008Test). */
public class Audio456016Test extends Audio456008Test {

    public static class Manager016 extends Audio456016_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456016Test() {
        super(Audio456016.class, Audio456016_PlaylistManager.class, Manager016.class, R.array.Audio456016_track_titles, R.string.year, "2001");
    }
}
