package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456018$19 implements Runnable
{

    final Audio456018 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio456018$19(Audio456018 obj)
    {
        this$0 = obj;
    }
}
