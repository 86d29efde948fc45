package ru.dorvevio.bank;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.dorvevio.bank";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5.25";
  public static final int VERSION_CODE = 3000010;
}
