package com.peldavik.metadata.query;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.ParentEntry;

/**
 * Query entry for a directory listing row. Its metadata comes from the listed ParentEntry instead
 * of a new lookup by id.
 */
class PathChildEntry extends QueryEntry {

  private final ParentEntry entry;
  final PathQueryResolver outer;
  
  PathChildEntry(PathQueryResolver outer, ParentEntry entry, MetadataSession session) {
    super(entry.getMetadata().getId(), session);
    this.outer = outer;
    this.entry = entry;
  }
 
  @Override
  public FileMetadataRecord getMetadata() {
    return this.entry.getMetadata();
  }

}
