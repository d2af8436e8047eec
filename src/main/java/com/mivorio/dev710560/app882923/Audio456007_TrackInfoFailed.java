/*
 * When track info can't be had, removes dialog 3 and shows a long toast saying so; nothing else on
 * the screen changes.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456007_TrackInfoFailed implements Runnable {
    final Audio456007 screen;

    Audio456007_TrackInfoFailed(final Audio456007 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
