package com.peldavik.ui.webconsole.client.utils;

/**
 * Percent values (0..100).
 */
public class Percent {
  private Percent() {
  }

  /** Clamps to 0..100, e.g. 130 gives 100 and -5 gives 0. */
  public static double capPercentAt100And0(double percent) {
    return Math.max(0, Math.min(100, percent));
  }
}
