/*
 * Audio456014's error runnable: removes the progress dialog (3), then shows a long toast that
 * track info could not be had.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456014_TrackInfoFailed
	implements Runnable
{
	final Audio456014 activity;

	Audio456014_TrackInfoFailed(Audio456014 audio456014)
	{
		this.activity = audio456014;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
