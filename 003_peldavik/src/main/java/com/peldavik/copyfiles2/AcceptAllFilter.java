/*
 * Filter predicate that accepts every file; buildFilter returns it when no filters are set.
 */
package com.peldavik.copyfiles2;

import com.peldavik.metadata.FileMetadataRecord;

import java.util.function.Predicate;

class AcceptAllFilter implements Predicate<FileMetadataRecord> {

    @Override
    public boolean test(FileMetadataRecord file) {
      return true;
    }
}
