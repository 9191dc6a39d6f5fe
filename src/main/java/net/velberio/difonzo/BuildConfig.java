package net.velberio.difonzo;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.velberio.difonzo";
  public static final String VERSION_NAME = "6.33.1";
}
