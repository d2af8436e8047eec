package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456014's jobs: the same as Audio456008's, run on this screen (see Audio456008Test). */
public class Audio456014Test extends Audio456008Test {

    public static class Manager014 extends Audio456014_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456014Test() {
        super(Audio456014.class, Audio456014_PlaylistManager.class, Manager014.class, R.array.Audio456014_track_titles, R.string.year, "2001");
    }
}
