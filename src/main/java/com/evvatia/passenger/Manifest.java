/*
 * Declares the package's custom permission name as a string constant.
 */
package com.evvatia.passenger;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.evvatia.passenger.permission.C2D_MESSAGE";
  }
}
