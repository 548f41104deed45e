package jp.melvono.hiron.Diagrams;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.melvono.hiron.Diagrams";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "1.5.0";
  // Fields from build type: release
  public static final boolean DEBUG_MODE = false;
}
