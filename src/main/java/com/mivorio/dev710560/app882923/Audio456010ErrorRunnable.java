/*
 * Runnable that closes dialog 3 on the given Audio456010 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456010ErrorRunnable implements Runnable {
    final Audio456010 audio;

    Audio456010ErrorRunnable(final Audio456010 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
