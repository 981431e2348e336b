/*
 * Reads and replaces a volume UUID string held by an implementer.
 */
package com.peldavik.common.queryengine;

interface VolumeUuidAccessor {
  String getVolumeUuid();
  void setVolumeUuid(String newUuid);
}
