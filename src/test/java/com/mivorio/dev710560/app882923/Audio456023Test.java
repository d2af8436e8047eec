package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456023's jobs: Audio456008's, run on this screen, whose info shows the genre (see Audio456008Test). */
public class Audio456023Test extends Audio456008Test {

    public static class Manager023 extends Audio456023_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456023Test() {
        super(Audio456023.class, Audio456023_PlaylistManager.class, Manager023.class, R.array.Audio456023_track_titles,
            R.string.genre, "Ambient");
    }
}
