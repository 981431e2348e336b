package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntry;
import java.util.List;

/** One page of a directory listing by path and the cursor of the next page (empty: complete). */
public class DirectoryReadResult {

    public final List<MRCLOWLEVEL$DirectoryEntry> entries;
    public final ByteString iterationCursor;

    DirectoryReadResult(List<MRCLOWLEVEL$DirectoryEntry> entries, ByteString iterationCursor) {
        this.entries = entries;
        this.iterationCursor = iterationCursor;
    }
}
