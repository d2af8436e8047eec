package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456015$19 implements Runnable {
 
Audio456015$19(Audio456015 audio456015)
{
super();
this$0 = audio456015;
}

final Audio456015 this$0;

@Override
public final void run() {
this$0.removeDialog(3);
// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}
}
