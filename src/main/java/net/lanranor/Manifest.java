/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package net.lanranor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.eventapp.permission.C2D_MESSAGE";
  }
}
