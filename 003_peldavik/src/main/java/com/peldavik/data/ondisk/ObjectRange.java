package com.peldavik.data.ondisk;

import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.Storage$FileVersionMetadata$CrcType;

/**
 * The layout in which a file's objects are stored: object and block size, CRC type, persistent
 * format and extensions.
 */
public class ObjectRange {
    private final FILEDATAMODEL$OnDiskFormat format;

    public ObjectRange(FILEDATAMODEL$OnDiskFormat format) {
        this.format = format;
    }

    public FILEDATAMODEL$OnDiskFormat toOnDiskFormat() {
        return format;
    }

    public FILEDATAMODEL$OnDiskFormat getFormat() {
        return format;
    }

    public int getBlockSizeBytes() {
        return format.getBlockSizeBytes();
    }

    public int getObjectSizeBytes() {
        return format.getObjectSizeBytes();
    }

    public FILEDATAMODEL$PersistentFormat getPersistentFormat() {
        return format.getPersistentFormat();
    }

    public FILEDATAMODEL$OnDiskFormat$Extensions getExtensions() {
        return format.getExtensions();
    }

    /** The CRC type of the file's blocks: iSCSI when the format names a CRC method, Java CRC32 otherwise. */
    public Storage$FileVersionMetadata$CrcType getCrcType() {
        return format.hasCrcMethod() ? Storage$FileVersionMetadata$CrcType.CRC_32_ISCSI
                : Storage$FileVersionMetadata$CrcType.JAVA_CRC32;
    }

    /** Whether a file stored in this layout can be accessed with the other format. */
    public boolean isCompatible(FILEDATAMODEL$OnDiskFormat other) {
        return other.getBlockSizeBytes() == format.getBlockSizeBytes()
                && other.getObjectSizeBytes() == format.getObjectSizeBytes()
                && other.getPersistentFormat() == format.getPersistentFormat()
                && other.getExtensions() == format.getExtensions();
    }

    @Override
    public String toString() {
        return format.getPersistentFormat() + "/" + format.getObjectSizeBytes() + "/"
                + format.getBlockSizeBytes();
    }
}
