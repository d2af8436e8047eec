package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456010's jobs: the same as Audio456008's, run on this screen (see Audio456008Test). */
public class Audio456010Test extends Audio456008Test {

    public static class Manager010 extends Audio456010_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456010Test() {
        super(Audio456010.class, Audio456010_PlaylistManager.class, Manager010.class, R.array.Audio456010_track_titles, R.string.year, "2001");
    }
}
