/*
 * Fixed-size pair of parallel arrays holding the device and response for each slot.
 * ReplicaRequestSender fills slots by index through set. Slots never set stay null. size reports
 * capacity, not filled slots. getTargetSet and the iterator skip slots whose target is null.
 */
package com.peldavik.replication;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReplicaSet implements Iterable<AbstractMap.SimpleEntry<DeviceId, Object>> {
  final DeviceId[] targets;
  final Object[] payloads;

  public ReplicaSet(int targetCount) {
    this.targets = new DeviceId[targetCount];
    this.payloads = new Object[targetCount];
  }

  public int size() {
    return targets.length;
  }

  public DeviceId getTarget(int index) {
    return targets[index];
  }

  public Object getPayload(int index) {
    return payloads[index];
  }

  public Set<DeviceId> getTargetSet() {
    // Collecting into a HashSet drops duplicate devices; e.g. slots [A, null, A] give {A}.
    Set<DeviceId> result = new HashSet<DeviceId>();
    for (int i = 0; i < targets.length; ++i) {
      if (targets[i] != null) {
        result.add(targets[i]);
      }
    }
    return result;
  }

  /**
   * Later calls for the same index overwrite both the target and the payload.
   */
  public void set(int index, DeviceId target, Object response) {
    targets[index] = target;
    payloads[index] = response;
  }

  @Override
  public Iterator<AbstractMap.SimpleEntry<DeviceId, Object>> iterator() {
    return new ReplicaSetIterator(this);
  }
}
