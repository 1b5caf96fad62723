package cz.bratevo.auditpro.inventory2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cz.bratevo.auditpro.inventory2";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "7.9.03";
  public static final int VERSION_CODE = 2;
}
