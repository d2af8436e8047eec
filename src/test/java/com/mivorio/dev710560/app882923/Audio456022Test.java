package com.mivorio.dev710560.app882923;

import android.content.res.Resources;

/** Audio456022's jobs: the same as Audio456008's, run on this screen (see Audio456008Test). */
public class Audio456022Test extends Audio456008Test {

    public static class Manager022 extends Audio456022_PlaylistManager {
        @Override
        public Resources getResources() {
            return loopback(super.getResources());
        }
    }

    public Audio456022Test() {
        super(Audio456022.class, Audio456022_PlaylistManager.class, Manager022.class, R.array.Audio456022_track_titles, R.string.year, "2001");
    }
}
