package pl.selrobex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.selrobex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.2.0";
  public static final String FIREBASE_API_KEY = "";
  public static final String FIREBASE_APP_ID = "";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final String FIREBASE_SENDER_ID = "";
}
