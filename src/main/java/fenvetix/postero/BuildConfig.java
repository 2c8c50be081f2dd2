package fenvetix.postero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fenvetix.postero";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.82";
  public static final int VERSION_CODE = 82;
}
