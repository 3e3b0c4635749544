package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.pulsesip.krmx";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.1";

  public static final String ENTITLEMENT_BASE_URL = "https://entitlement.example/pulsesip/";
}
