package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456007$19 implements Runnable {
    final Audio456007 this$0;

    Audio456007$19(final Audio456007 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
