/*
 * Failure path of Audio456015's track-info fetch: run() closes dialog 3, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456015_TrackInfoFailed implements Runnable {
 
Audio456015_TrackInfoFailed(Audio456015 audio456015)
{
super();
screen = audio456015;
}

final Audio456015 screen;

@Override
public final void run() {
screen.removeDialog(3);
// Dialog 3 is removed before the message shows.
Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
