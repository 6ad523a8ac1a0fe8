package com.quatezo.wmfp.portal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatezo.wmfp.portal";
  public static final String BUILD_TYPE = "release_Dangbei";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 335609927;
  public static final String VERSION_NAME = "20.1.71";
}
