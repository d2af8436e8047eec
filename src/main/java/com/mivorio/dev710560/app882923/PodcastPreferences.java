package com.mivorio.dev710560.app882923;

import android.content.Context;

/** The player settings the audio screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM until another is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev710560.app882923.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
