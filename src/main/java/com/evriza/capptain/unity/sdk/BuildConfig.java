package com.evriza.capptain.unity.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
