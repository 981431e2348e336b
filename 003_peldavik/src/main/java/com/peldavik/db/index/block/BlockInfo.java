package com.peldavik.db.index.block;

/** Where a block starts: the id of its block file and the byte offset in it. */
public class BlockInfo {
    public final int fileId;
    public final int offset;

    public BlockInfo(int fileId, int offset) {
        this.fileId = fileId;
        this.offset = offset;
    }
}
