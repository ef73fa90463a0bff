package com.garrotor.droid.lockerroom;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garrotor.droid.lockerroom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "urbanairshipNo_playerNo_crashlytics";
  public static final int VERSION_CODE = 2017092013;
  public static final String VERSION_NAME = "3.3.32.0";
  public static final String FLAVOR_crash_reporting = "no_crashlytics";
  public static final boolean BUNDLE_CRASHLYTICS = false;
  public static final boolean PUSH_OS = false;
  public static final String FLAVOR_ext_video = "no_player";
  public static final boolean BUNDLE_ANVATO = false;
  public static final String FLAVOR_push = "urbanairship";
  public static final boolean PUSH_UA = true;
}
