/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456012ToastRunnable implements Runnable {

	final Audio456012 audio;

	Audio456012ToastRunnable (Audio456012 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
