/*
 * Iterates a ReplicaSet's filled slots as (device, payload) pairs, skipping slots with a null
 * target. The index always points at the next filled slot, or at size when none remain. For
 * targets [null, A, null, B], the iterator yields A, then B, then hasNext is false.
 */
package com.peldavik.replication;

import java.util.AbstractMap;
import java.util.Iterator;

class ReplicaSetIterator
    implements Iterator<AbstractMap.SimpleEntry<DeviceId, Object>> {

  private final ReplicaSet replicaSet;
  private int index;
  private final int size;

  ReplicaSetIterator(final ReplicaSet replicaSet) {
    this.replicaSet = replicaSet;
    this.size = replicaSet.size();
    this.index = 0;
    // Skips leading empty slots so hasNext is correct before the first next call.
    while (index < size && replicaSet.targets[index] == null) {
      index++;
    }
  }

  @Override
  public boolean hasNext() {
    return index < size;
  }

  public AbstractMap.SimpleEntry<DeviceId, Object> nextEntry() {
    if (!hasNext()) {
      // Returns null once the iterator is exhausted instead of throwing.
      return null;
    }
    AbstractMap.SimpleEntry<DeviceId, Object> next = new AbstractMap.SimpleEntry<DeviceId, Object>(
        replicaSet.targets[index], replicaSet.payloads[index]);
    ++index;

    // Advances past empty slots now, so hasNext needs no scan of its own.
    while (index < replicaSet.size() && replicaSet.targets[index] == null) {
      index++;
    }
    return next;
  }

  @Override
  public AbstractMap.SimpleEntry<DeviceId, Object> next() {
    return nextEntry();
  }
}
