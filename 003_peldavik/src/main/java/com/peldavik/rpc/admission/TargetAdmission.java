/*
 * Keeps one Pending record per Target in a concurrent map, created on first use with the limits
 * limitsOf gives at that moment; they are not looked up again. tryAdmit refuses a target whose
 * count has reached its maximum and parks the listener; admit raises the count, and release lowers
 * it and wakes every parked listener once the count is below the maximum. Each record has its own
 * lock.
 */
package com.peldavik.rpc.admission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the pending requests per target against the limits admit() gives. A target at its limit
 * is refused; its listeners are told once a request of it is released.
 */
abstract class TargetAdmission implements AdmissionControl {

  private final Map<Target, Pending> pending = new ConcurrentHashMap<>();

  private static class Pending {
    AdmissionLimits limits;
    int count;
    final List<UnblockListener> blocked = new ArrayList<>();
  }

  /** The limits of the target; null for none. */
  protected AdmissionLimits limitsOf(Target target) {
    return admit(target.getRpcTarget(), target.getPriority());
  }

  private Pending pendingOf(Target target) {
    return pending.computeIfAbsent(target, t -> {
      Pending p = new Pending();
      p.limits = limitsOf(t);
      return p;
    });
  }

  @Override
  public boolean requiresThrottling() {
    return true;
  }

  @Override
  public boolean tryAdmit(Target target, UnblockListener listener) {
    Pending p = pendingOf(target);
    synchronized (p) {
      // Null limits never refuse. Example: with a maximum of 2 and a count of 2, the listener is
      // parked and false returned; tryAdmit never raises the count itself, admit must follow.
      if (p.limits == null || p.count < p.limits.getMaxPendingRequests()) {
        return true;
      }
      p.blocked.add(listener);
      return false;
    }
  }

  @Override
  public void admit(Target target, long requestId) {
    Pending p = pendingOf(target);
    synchronized (p) {
      p.count++;
    }
  }

  @Override
  public void release(Target target, long requestId) {
    Pending p = pendingOf(target);
    List<UnblockListener> unblocked = null;
    synchronized (p) {
      p.count--;
      if (!p.blocked.isEmpty() && (p.limits == null || p.count < p.limits.getMaxPendingRequests())) {
        unblocked = new ArrayList<>(p.blocked);
        p.blocked.clear();
      }
    }
    // Listeners run after the record's lock is let go, so their work does not hold up other
    // threads counting this target.
    if (unblocked != null) {
      for (UnblockListener listener : unblocked) {
        listener.unblock();
      }
    }
  }

  @Override
  public List<String> getAdmissionControlInfo() {
    List<String> info = new ArrayList<>();
    for (Map.Entry<Target, Pending> e : pending.entrySet()) {
      Pending p = e.getValue();
      synchronized (p) {
        info.add(e.getKey() + ": " + p.count + " pending"
            + (p.limits == null ? "" : " of " + p.limits.getMaxPendingRequests())
            + (p.blocked.isEmpty() ? "" : ", " + p.blocked.size() + " blocked"));
      }
    }
    return info;
  }
}
