package com.peldavik.copyfiles2;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Accepts a file only if it matches all filters of the job. Directories always pass, so the
 * listing can descend into them.
 */
class FiltersPredicate implements Predicate<Object> {
  private final List<MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter> filters = new ArrayList<>();

  FiltersPredicate(Collection filters) {
    for (Object filter : filters) {
      this.filters.add((MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter) filter);
    }
  }

  @Override
  public boolean test(Object o) {
    FileMetadataRecord record = (FileMetadataRecord) o;
    if (record.getFileType() == com.peldavik.metadata.FileType.DIRECTORY) {
      return true;
    }
    long nowS = System.currentTimeMillis() / 1000;
    for (MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter filter : filters) {
      if (!FilteredFileLister.matches(record, filter, nowS)) {
        return false;
      }
    }
    return true;
  }
}
