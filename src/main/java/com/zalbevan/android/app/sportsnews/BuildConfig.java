package com.zalbevan.android.app.sportsnews;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalbevan.android.app.nfl.eaglesnews";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nflEagles";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "4.1.1";
}
