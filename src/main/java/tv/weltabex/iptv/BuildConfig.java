package tv.weltabex.iptv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tv.eltern.player.en.tablet";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "tabletEnglish";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.01-en-tablet";
  public static final String APP_LANGUAGE = "en";
}
