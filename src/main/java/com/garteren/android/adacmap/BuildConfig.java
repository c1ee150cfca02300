package com.garteren.android.adacmap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garteren.android.adacmapformembers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "adac-maps-for-membersArm";
  public static final int VERSION_CODE = 110139;
  public static final String VERSION_NAME = "5.4";
  // Fields from product flavor: adac-maps-for-members
  public static final String FLAVOR_type = "adac-maps-for-members";
  // Fields from product flavor: arm
  public static final String FLAVOR_architecture = "arm";
}
