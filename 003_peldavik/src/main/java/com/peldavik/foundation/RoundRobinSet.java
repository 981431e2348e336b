/*
 * Hands out CPU ids from a fixed set in endless rotation, restarting the set's iterator whenever
 * it runs out.
 */
package com.peldavik.foundation;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class RoundRobinSet {

  private final Collection<Integer> cpus;

  private Iterator<Integer> cursor;


  public RoundRobinSet(Set<Integer> cpus) {
    this.cpus = cpus;
    this.cursor = cpus.iterator();
  }

  /**
   * An empty set makes the fresh iterator throw NoSuchElementException.
   */
  public int next() {
    if (!cursor.hasNext()) {
      cursor = cpus.iterator();
    }
    return cursor.next();
  }

  public int size() {
    return cpus.size();
  }

  /**
   * Read-only view of the set backing the rotation.
   */
  public Collection<Integer> view() {
    return Collections.unmodifiableCollection(cpus);
  }
}
