package com.mivorio.dev710560.app882923;

import android.widget.Toast;

final class Audio456022$19 implements Runnable {
  final Audio456022 this$0;
  
  Audio456022$19(Audio456022 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
