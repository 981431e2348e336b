/*
 * Receives per-volume counter changes; AccountingTracker implements it to pace publications.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.VolumeCounters;

public interface AccountingSink {
  void accumulate(ByteString volumeId, VolumeCounters values);
}
