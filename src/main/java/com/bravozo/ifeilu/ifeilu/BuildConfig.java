package com.bravozo.ifeilu.ifeilu;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
