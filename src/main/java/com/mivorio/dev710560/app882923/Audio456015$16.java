package com.mivorio.dev710560.app882923;

/**
 * Callback tied to one item, and a completed download shows that item's track info.
 */
final class Audio456015$16 implements MetadataTask.Callback {
 Audio456015$16(Audio456015 audio456015, AudioItem audioitem)
 {
super();
this$0 = audio456015;
item = audioitem;
}

final Audio456015 this$0;
final AudioItem item;

@Override
public final void onLoaded(DownloadResult downloadresult) {
this$0.showTrackInfo(item, downloadresult);
}

@Override
public final void onError(String s, int i) {
// Only codes -3 and -1 keep the message in lastHtml. Any other error is ignored.
if (i == -3 || i == -1) {
this$0.lastHtml = s;
} 
}
}
