package com.peldavik.metadata.query;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.accounting.DirectoryEntry;

/**
 * Query entry for a directory listing row. Its metadata comes from the listed DirectoryEntry instead
 * of a new lookup by id.
 */
class PathChildEntry extends QueryEntry {

  private final DirectoryEntry entry;
  final PathQueryResolver outer;
  
  PathChildEntry(PathQueryResolver outer, DirectoryEntry entry, MetadataSession session) {
    super(entry.getMetadata().getId(), session);
    this.outer = outer;
    this.entry = entry;
  }
 
  @Override
  public FileMetadataRecord getMetadata() {
    return this.entry.getMetadata();
  }

}
