package org.jaltavia.brtcdemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.jaltavia.brtcdemo.test";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "Debugs";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-test";
  public static final String BRTC_VERSION = "1.0.9";
}
