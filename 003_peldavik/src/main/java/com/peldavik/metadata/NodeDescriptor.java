package com.peldavik.metadata;

/**
 * Which entries of a directory a node request lists: those of one file type, or all.
 */
public class NodeDescriptor {
    private final FileType type;

    /** @param type the file type listed, null for all entries */
    public NodeDescriptor(FileType type) {
        this.type = type;
    }

    public boolean matches(FileMetadataRecord record) {
        return type == null || record.getFileType() == type;
    }
}
