/*
 * Reads a track's tags in doInBackground and passes the resulting TrackInfo to the callback in
 * onPostExecute. An http or https address is read through the header-map overload, with no
 * headers, and anything else is read as a local path. An unreadable source gives null instead.
 */
package com.mivorio.dev710560.app882923;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at an http(s) URL or a file path. */
final class ItemInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first uri passed to execute is read.
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable track: no tags.
            return null;
        } finally {
            try {
                // This runs in finally, so the retriever is released on both the result path and
                // the null path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
