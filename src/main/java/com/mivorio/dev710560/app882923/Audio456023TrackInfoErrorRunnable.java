/*
 * Closes owner's track info progress dialog (id 3) and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456023TrackInfoErrorRunnable implements Runnable {
	final Audio456023 owner;
	
	Audio456023TrackInfoErrorRunnable(Audio456023 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		/* 3: track info progress dialog */
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
