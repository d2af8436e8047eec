/*
 * Passes a loaded stream result to the screen's showTrackInfo; on failure keeps the string in
 * lastHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev710560.app882923;

final class Audio456015_StreamInfoCallback implements MetadataTask.Callback {
 Audio456015_StreamInfoCallback(Audio456015 audio456015, AudioItem audioitem)
 {
super();
screen = audio456015;
item = audioitem;
}

final Audio456015 screen;
final AudioItem item;

@Override
public final void onLoaded(DownloadResult downloadresult) {
screen.showTrackInfo(item, downloadresult);
}

@Override
public final void onError(String s, int i) {
if (i == -3 || i == -1) {
screen.lastHtml = s;
} 
}
}
