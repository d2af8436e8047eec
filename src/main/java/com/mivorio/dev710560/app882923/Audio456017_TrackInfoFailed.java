/*
 * Runs when the track info cannot be got: it removes dialog 3 and shows a long toast, with owner
 * as the Toast's Context.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456017_TrackInfoFailed implements Runnable {
	final Audio456017 owner;
	Audio456017_TrackInfoFailed(Audio456017 as) { owner = as; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
