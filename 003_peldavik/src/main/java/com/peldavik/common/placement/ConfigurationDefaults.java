/*
 * Holds one shared, immutable default FileStructure that layout code reads through
 * defaultConfiguration. Both constructors are non-public, so the sizes cannot be replaced from
 * outside the package.
 */
package com.peldavik.common.placement;

/** The file structure new file layouts get unless a volume says otherwise. */
public class ConfigurationDefaults {

    /**
     * Segment 128L << 20 = 134,217,728 bytes (128 MiB), block 4,096 bytes, object 128 << 10 =
     * 131,072 bytes (128 KiB); the segment size is 1,024 object sizes and the object size 32 block
     * sizes.
     */
    public static final ConfigurationDefaults defaultConfiguration =
            new ConfigurationDefaults(new FileStructure(128L << 20, 4096, 128 << 10));

    private final FileStructure fileStructure;

    private ConfigurationDefaults(FileStructure fileStructure) {
        this.fileStructure = fileStructure;
    }

    public FileStructure getFileStructure() {
        return fileStructure;
    }

    /** Segment, block and object sizes of files. */
    public static class FileStructure {
        private final long segmentSizeBytes;
        private final int blockSizeBytes;
        private final int objectSizeBytes;

        FileStructure(long segmentSizeBytes, int blockSizeBytes, int objectSizeBytes) {
            this.segmentSizeBytes = segmentSizeBytes;
            this.blockSizeBytes = blockSizeBytes;
            this.objectSizeBytes = objectSizeBytes;
        }

        public long getSegmentSizeBytes() {
            return segmentSizeBytes;
        }

        public int getBlockSizeBytes() {
            return blockSizeBytes;
        }

        public int getObjectSizeBytes() {
            return objectSizeBytes;
        }
    }
}
