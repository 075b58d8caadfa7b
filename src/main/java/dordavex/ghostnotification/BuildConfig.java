package dordavex.ghostnotification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dordavex.ghostnotification";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "all";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "\uff1a\u3079\u30fc\u305f\u3070\u3093 \u305d\u306e\u3055\u3093";
}
