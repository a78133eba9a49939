package com.nordanix.plugins.ajavatools;

// Fields from build type: release
/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordanix.plugins.ajavatools";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "unity";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "unspecified";
}
