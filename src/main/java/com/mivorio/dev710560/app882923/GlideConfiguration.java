package com.mivorio.dev710560.app882923;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Class to do library-specific configuration
 */
public class GlideConfiguration implements a {

  /**
   * Only the decode format is changed; every other builder setting is left as it was.
   */
  @Override
  public final void a(final GlideBuilder builder) {
    // Decode images as ARGB_8888 by default
    builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
