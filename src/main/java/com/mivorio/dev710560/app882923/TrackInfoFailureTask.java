/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
    final Audio456026 owner;
    TrackInfoFailureTask(Audio456026 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG);
        toast.show();
    }
}
