/*
 * Runs when the Audio456011 track-info lookup fails. It dismisses progress dialog 3 and shows a
 * long failure toast on the screen.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456011_TrackInfoFailed implements Runnable {
	private final Audio456011 audio;

	Audio456011_TrackInfoFailed(final Audio456011 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
        this.audio.removeDialog(3);
        // Leaves the info fields untouched.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
