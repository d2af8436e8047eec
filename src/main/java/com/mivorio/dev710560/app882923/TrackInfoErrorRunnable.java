/*
 * Closes the loading dialog and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio456016 outer;

    TrackInfoErrorRunnable(Audio456016 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
