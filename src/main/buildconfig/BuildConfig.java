package com.oblano.color;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.oblano.color";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 12;

  public static final String VERSION_NAME = "0.12.0";

  public static final String SUPPORT_BACKEND_URL = "${backend.url}";

  public static final String STATS_BACKEND_URL = "${backend.url}";
}
