/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio456020 outer;

	TrackInfoErrorTask(final Audio456020 self)
	{
		this.outer         = self;
	}
	
	@Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
}
