package com.evvatia.passenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
