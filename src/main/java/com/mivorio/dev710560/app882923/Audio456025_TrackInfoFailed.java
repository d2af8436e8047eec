/*
 * Runs when the fetch fails: dialog 3 is removed, then a long toast with the
 * unable_to_get_track_info text is shown, with owner as its Context.
 */
package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456025_TrackInfoFailed implements Runnable { // Reports that the track info could not be fetched.
    final Audio456025 owner;

    Audio456025_TrackInfoFailed(final Audio456025 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
