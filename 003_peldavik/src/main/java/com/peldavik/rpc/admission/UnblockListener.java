package com.peldavik.rpc.admission;

/**
 * Told when a target that admission control refused may send requests again.
 */
public interface UnblockListener {
  void unblock();
}
