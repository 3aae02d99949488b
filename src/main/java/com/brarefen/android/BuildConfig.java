package com.brarefen.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
