package ru.selnevia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.selnevia.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.2.4";

  public static final int DATABASE_VERSION = 4;
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean USE_GOOGLE_ANALYTICS = true;
}
