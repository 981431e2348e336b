/*
 * The failure outcome of a directory mapping: it carries the error response and identifies the
 * directory either by its entry or by a text description.
 */
package com.peldavik.copyfiles2;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public class MappingFailure implements MappingResult {
    private final SourceFileInfo directory;
    private final String directoryDescription;
    private final RPC$RPCHeader$ErrorResponse errorResponse;

    public MappingFailure(SourceFileInfo directory, String directoryDescription,
            RPC$RPCHeader$ErrorResponse errorResponse) {
        // Exactly one of the two must be non-null. CreateDirectoryCallback passes the entry;
        // SourceDirectoryCallback passes only a description when metadata could not be loaded.
        // This is checked only when assertions are enabled.
        assert (directory != null) ^ (directoryDescription != null) : "Either directory or directoryDescription must be set.";
        this.directory = directory;
        this.directoryDescription = directoryDescription;
        this.errorResponse = errorResponse;
    }

    public SourceFileInfo getDirectory() {
        return directory;
    }

    public String getDirectoryDescription() {
        return directoryDescription;
    }

    public RPC$RPCHeader$ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
