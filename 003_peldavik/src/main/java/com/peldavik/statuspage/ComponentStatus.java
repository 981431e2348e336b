package com.peldavik.statuspage;

/**
 * A status module whose state the index page refreshes periodically and shows as a one-line
 * summary.
 */
public interface ComponentStatus {

  void refresh();

  String summary();
}
