package com.peldavik.data.replication2;

import com.peldavik.foundation.ArrayMap;

/**
 * Combines per-replica results held in an ArrayMap into a single result.
 */
public interface ResultMapper {

  /**
   * Maps the results of the different replicas into a common form.
   */
  public Object map(ArrayMap results);
}
