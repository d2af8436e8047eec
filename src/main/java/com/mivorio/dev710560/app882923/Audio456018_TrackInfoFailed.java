/*
 * Failure path for Audio456018: run() removes dialog 3 and shows a long toast, and no info dialog
 * is opened.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456018_TrackInfoFailed implements Runnable
{

    final Audio456018 screen;

    @Override
    public final void run()
    {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio456018_TrackInfoFailed(Audio456018 obj)
    {
        screen = obj;
    }
}
