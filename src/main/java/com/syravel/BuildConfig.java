package com.syravel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syravel";
  public static final String BUILD_TYPE = "sideload";
  public static final int VERSION_CODE = 216;
  public static final String VERSION_NAME = "2.3.116";
  public static final boolean ENABLE_APK_INSTALLER = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean USE_DEV_SERVER = false;
}
