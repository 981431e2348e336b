/*
 * Immutable holder for what FileCreator.openFile computes: the FileEntry for the file id and
 * layout, the layout builder and the placement request. The constructor is package-private, so
 * instances come from this package, and owner has no getter.
 */
package com.peldavik.metadata.fileops;

import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileLayoutBuilder;
import com.peldavik.metadata.layout.FileCreateRequest;

public class OpenResult {
    OpenResult(FileCreator owner,
            FileEntry layoutMetadata, FileLayoutBuilder descriptor,
            FileCreateRequest placement) {
        super();
        this.owner = owner;
        this.layoutMetadata = layoutMetadata;
        this.descriptor = descriptor;
        this.placement = placement;
    }

    private final FileEntry layoutMetadata;

    private final FileLayoutBuilder descriptor;

    private final FileCreateRequest placement;

    final FileCreator owner;

    public FileEntry getLayoutMetadata() {
        return layoutMetadata;
    }

    public FileLayoutBuilder getDescriptor() {
        return descriptor;
    }

    public FileCreateRequest getPlacement() {
        return placement;
    }    
}
