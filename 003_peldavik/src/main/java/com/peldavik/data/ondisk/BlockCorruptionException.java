package com.peldavik.data.ondisk;

import java.io.IOException;

/** The metadata entry of a block fails its LRC check. */
public class BlockCorruptionException extends IOException {
    private static final long serialVersionUID = 1L;

    public BlockCorruptionException(long objectNumber, int blockNumber, byte expectedLrc, byte actualLrc) {
        super(String.format("corrupted metadata of block %d in object %d (lrc %d, computed %d)",
                blockNumber, objectNumber, expectedLrc, actualLrc));
    }
}
