package com.peldavik.d.model;

/** Placement state of a device. */
public enum PlacementState {
  /** Online and with data device content available for placement. */
  ONLINE_AVAILABLE,
  /** Online but without available data device content. */
  ONLINE_UNAVAILABLE,
  /** Offline, draining or regenerating. */
  UNUSABLE_FOR_PLACEMENT,
}
