/*
 * Holds the fully qualified names of three custom permissions, scoped to the application package,
 * as string constants.
 */
package com.garrotor.droid.lockerroom;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.garrotor.droid.lockerroom.permission.C2D_MESSAGE";

    public static final String UA_DATA = "com.garrotor.droid.lockerroom.permission.UA_DATA";

    public static final String RECEIVE_ADM_MESSAGE = "com.garrotor.droid.lockerroom.permission.RECEIVE_ADM_MESSAGE";
  }
}
