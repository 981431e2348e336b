/*
 * One level of DirectoryTreeWalker's stack: a directory's record and path, an iterator over one
 * listing's entries, and the listing's contents, which walkNext passes back to filterFiles when
 * non-null.
 */
package com.peldavik.directorydelete;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.DirListing;
import com.peldavik.metadata.FileMetadataRecord;

import java.util.Iterator;

class DirectoryFrame {
    final Iterator children;
    final byte[] contents;
    FileMetadataRecord entry;
    final ByteString path;

    DirectoryFrame(FileMetadataRecord entry, ByteString path, DirListing result) {
        this.entry = entry;
        this.children = result.getEntries().iterator();
        this.path = path;
        this.contents = result.getContents();
    }
}
