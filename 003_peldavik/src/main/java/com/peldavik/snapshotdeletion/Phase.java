/*
 * Steps of EraseVolumeTask, shown by describe; each label equals its constant's name, so toString
 * prints the same text that name() would.
 */
package com.peldavik.snapshotdeletion;

enum Phase {
  INITIALIZED("INITIALIZED"),
  DISCONNECTING_MIRRORED_VOLUME_IF_ANY("DISCONNECTING_MIRRORED_VOLUME_IF_ANY"),
  DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION("DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION"),
  DELETING_FILES("DELETING_FILES"),
  DELETING_VOLUME_FROM_REGISTRY("DELETING_VOLUME_FROM_REGISTRY"),
  DELETING_VOLUME_DATABASE("DELETING_VOLUME_DATABASE"),
  FINISHED("FINISHED");

  private final String label;
  private Phase(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
