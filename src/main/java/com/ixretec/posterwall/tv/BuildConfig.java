package com.ixretec.posterwall.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixretec.posterwall.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleTv";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.0.32";
  public static final String PLAYER_URL = "https://panelcast.example/player.php";
  public static final boolean AUTO_START_ALLOWED = true;
}
