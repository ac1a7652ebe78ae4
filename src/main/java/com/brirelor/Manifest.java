/*
 * Holds permission name strings as constants; each is inlined into callers at compile time.
 */
package com.brirelor;

/** Wrapper for the Android manifest constants. */
public final class Manifest {
  public static final class permission {
    public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    /**
     * Uses this package's own prefix, unlike the platform permission above.
     */
    public static final String C2D_MESSAGE = "com.brirelor.permission.C2D_MESSAGE";
  }
}
