package valremex.qmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "valremex.qmobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.22";
  public static final int VERSION_CODE = 32;
}
