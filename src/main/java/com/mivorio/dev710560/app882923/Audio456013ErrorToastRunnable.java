/*
 * Dismisses dialog 3 on the owner and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456013ErrorToastRunnable implements Runnable {
    
	final Audio456013 owner;
	
	Audio456013ErrorToastRunnable(Audio456013 owner) {
		this.owner = owner;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p> Implementation of {@link
	 * Runnable#run}
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
    
}
