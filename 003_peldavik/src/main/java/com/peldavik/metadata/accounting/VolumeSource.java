/*
 * Supplies the set of volume ids that AccountingTracker counts changes for.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;

import java.util.Set;

public interface VolumeSource {
  Set<ByteString> getVolumeIds();
}
