/*
 * Audio456008's error runnable: drops the progress dialog (3) and shows a long toast that track
 * info could not be had.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456008_TrackInfoFailed implements Runnable {
    final Audio456008 screen;

    Audio456008_TrackInfoFailed(final Audio456008 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
