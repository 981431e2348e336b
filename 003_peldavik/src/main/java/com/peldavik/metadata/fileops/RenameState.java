/*
 * Holds a rename entry's kind from classify and legacy-volume version numbers.
 */
package com.peldavik.metadata.fileops;

import com.peldavik.metadata.FileMetadataRecord;

class RenameState {
    NodeKind kind;
    long version;
    long newestVersion;
    
    RenameState(FileMetadataRecord file) {
        this.kind = Renamer.classify(file);
    }
}
