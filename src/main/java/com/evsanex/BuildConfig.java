package com.evsanex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.skyhorseapps.ortodox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "evsanexOrtodoxGooglePlay";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "3.8";
  public static final String FLAVOR_target = "evsanexOrtodox";
  public static final String FLAVOR_store = "GooglePlay";
}
