/*
 * Names snapshot operations; SnapshotEntryDeleter sends the label as the query's operation name.
 */
package com.peldavik.snapshotdeletion;

enum SnapshotOperation {
  DELETE_SNAPSHOT_ENTRIES("DELETE_SNAPSHOT_ENTRIES");

  private final String label;
  private SnapshotOperation(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
