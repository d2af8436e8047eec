/*
 * Failure path for Audio456022: run() removes progress dialog 3, then shows a long toast, and the
 * info dialog 2 is not opened.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456022_TrackInfoFailed implements Runnable {
  final Audio456022 screen;
  
  Audio456022_TrackInfoFailed(Audio456022 activity) {
    this.screen = activity;
  }
  
  @Override
  public final void run() {
    this.screen.removeDialog(3);
    Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
