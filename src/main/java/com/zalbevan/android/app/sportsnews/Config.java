/*
 * Exposes debug and info logging flags, both taken from the build's debug setting.
 */
package com.zalbevan.android.app.sportsnews;

/**
 * Logging switches, read by the provider; they follow the build type.
 */
public final class Config {
  public static final boolean DEBUG = BuildConfig.DEBUG;
  public static final boolean INFO = BuildConfig.DEBUG;
}
