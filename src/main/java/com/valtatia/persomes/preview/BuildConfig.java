package com.valtatia.persomes.preview;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valtatia.persomes.preview";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.4.29-preview";
  public static final int VERSION_CODE = 36;
}
