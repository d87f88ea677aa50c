package it.webapp.foodelivery;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.webapp.foodelivery";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.33";
  public static final int VERSION_CODE = 10133;
}
