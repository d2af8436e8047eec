package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456011's jobs: Audio456008's, run on this screen, whose info shows the genre (see Audio456008Test). */
public class Audio456011Test extends Audio456008Test {

    public static class Manager011 extends Audio456011_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456011Test() {
        super(Audio456011.class, Audio456011_PlaylistManager.class, Manager011.class, R.array.Audio456011_track_titles,
            R.string.genre, "Ambient");
    }
}
