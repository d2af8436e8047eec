/*
 * Passes the results of a metadata task for one AudioItem to Audio456010: a successful load goes
 * to onItemLoaded together with that item, while an error only records its message.
 */
package com.mivorio.dev710560.app882923;

final class Audio456010ItemCallback implements MetadataTask.Callback {
    final AudioItem item;
    final Audio456010 audio;

    Audio456010ItemCallback(final Audio456010 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult loadResult) {
        audio.onItemLoaded(item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastMessage = message;
        }
    }
}
