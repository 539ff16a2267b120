package cn.obrirex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.obrirex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1422;
  public static final String VERSION_NAME = "1.4.22";
  public static final String UTSVersion = "38363738434233";
  public static final String OAK = "YOUR_OAK_KEY";
}
