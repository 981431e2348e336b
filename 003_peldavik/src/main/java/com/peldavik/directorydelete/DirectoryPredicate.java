/*
 * Filter that accepts only records of type DIRECTORY; DirectoryTreeWalker gives a new instance to
 * every filterFiles call, and the walker field is stored but never read here.
 */
package com.peldavik.directorydelete;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;

import java.util.function.Predicate;

class DirectoryPredicate implements Predicate {
    final DirectoryTreeWalker walker;

    DirectoryPredicate(DirectoryTreeWalker walker) {
        this.walker = walker;
    }

    public boolean isDirectory(FileMetadataRecord record) {
        return record.getFileType() == FileType.DIRECTORY;
    }

    @Override
    public boolean test(Object t) {
        return isDirectory((FileMetadataRecord) t);
    }
}
