/*
 * Supplies Glide-wide settings through the GlideModule callbacks: applyOptions changes the
 * builder's default decode format, while registerComponents adds nothing.
 */
package com.mivorio.dev710560.app882923;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Class to do library-specific configuration
 */
public class GlideConfiguration implements GlideModule {

  /**
   * The format set here is a preference on the builder, so it becomes the default for loads
   * through the Glide instance it builds.
   */
  @Override
  public final void applyOptions(final Context context, final GlideBuilder builder) {
    // Decode images as ARGB_8888 by default
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its own registered components.
   */
  @Override
  public void registerComponents(final Context context, final Glide glide) {
  }
}
