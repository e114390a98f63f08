package app.velox.printagent.proto;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.validachef.print";
  public static final String BUILD_TYPE = "release";
  public static final String TARGET = "production";
  public static final String VERSION_NAME = "0.6.0-rc16-prod";
  public static final int VERSION_CODE = 29;
  public static final boolean DEBUG = false;
  public static final String STAGING_SUPABASE_ANON_KEY = "";
  public static final String PRODUCTION_SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
}
