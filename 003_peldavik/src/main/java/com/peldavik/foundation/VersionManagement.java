/*
 * Holds constant strings identifying the release of this build.
 */
package com.peldavik.foundation;

public class VersionManagement {

  public static final String RELEASE_VERSION = "3.25 (4fbbd59204)";
  public static final String RELEASE_DATE = "20250220";

}
