package net.lanranor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.eventapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2018041722;
  public static final String VERSION_NAME = "3.04.17.22";
  // Fields from default config.
  public static final String ANALYTICS = "UA-XXXXXXXXX-X";
  public static final boolean RESTFULL_LOG = false;
  public static final String GIT_SHA_COMMIT = "d5e547d99";
  public static final String PASSPORT_ENDPOINT = "https://passport.vendor.example/";
  public static final int PASSPORT_RPP_REQUEST = 500;
  public static final String RALF_API_VERSION = "v1_1";
  public static final String RALF_ENDPOINT = "https://ralf.vendor.example/api/v1_1/event/";
  public static final int RALF_RPP_REQUEST = 1000;
}
