package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntry;
import java.util.List;

/** One page of a directory listing and the cursor of the next page (empty: listing complete). */
public class ReaddirResult {

    public final List<MRCLOWLEVEL$DirectoryEntry> entries;
    public final ByteString cursor;

    ReaddirResult(List<MRCLOWLEVEL$DirectoryEntry> entries, ByteString cursor) {
        this.entries = entries;
        this.cursor = cursor;
    }
}
