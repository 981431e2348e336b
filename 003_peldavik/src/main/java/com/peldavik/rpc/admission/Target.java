/*
 * Key of the per-target admission counters: two Targets are equal only when RPC target, priority
 * and FIFO flag all match, so one RPC target at two priorities is counted separately.
 */
package com.peldavik.rpc.admission;

import java.util.Objects;

/**
 * What requests are admitted by: their RPC target, priority and whether they are FIFO ordered.
 */
public class Target {
  private final String rpcTarget;
  private final int priority;
  private final boolean isFifo;

  public Target(String rpcTarget, int priority, boolean isFifo) {
    this.rpcTarget = rpcTarget;
    this.priority = priority;
    this.isFifo = isFifo;
  }

  public String getRpcTarget() {
    return rpcTarget;
  }

  public int getPriority() {
    return priority;
  }

  public boolean getIsFifo() {
    return isFifo;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Target)) {
      return false;
    }
    Target t = (Target) o;
    // rpcTarget must not be null here or equals throws, while hashCode accepts null through
    // Objects.hash.
    return priority == t.priority && isFifo == t.isFifo && rpcTarget.equals(t.rpcTarget);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rpcTarget, priority, isFifo);
  }

  @Override
  public String toString() {
    return rpcTarget + " (prio " + priority + (isFifo ? ", FIFO" : "") + ")";
  }
}
