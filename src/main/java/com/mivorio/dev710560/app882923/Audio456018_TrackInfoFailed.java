package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456018_TrackInfoFailed implements Runnable
{

    final Audio456018 screen;

    @Override
    public final void run()
    {
        screen.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(screen, R.string.unable_to_get_track_info, 1).show();
    }

    Audio456018_TrackInfoFailed(Audio456018 obj)
    {
        screen = obj;
    }
}
