/*
 * Pairs a stored file's layout with its read-only flag. Every getter except isReadOnly forwards to
 * the ObjectRange, so those values are whatever the range reports for the on-disk format it was
 * built from. Both references are final and set only by the constructor.
 */
package com.peldavik.data.storage;

import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.Storage$FileVersionMetadata$CrcType;

/** The layout of a stored file and whether it is opened read-only. */
public class FileVersionInfo {
    private final ObjectRange layout;
    private final boolean readOnly;

    public FileVersionInfo(ObjectRange layout, boolean readOnly) {
        this.layout = layout;
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public FILEDATAMODEL$PersistentFormat getPersistentFormat() {
        return layout.getPersistentFormat();
    }

    public long getObjectSizeBytes() {
        return layout.getObjectSizeBytes();
    }

    public int getBlockSizeBytes() {
        return layout.getBlockSizeBytes();
    }

    public Storage$FileVersionMetadata$CrcType getCrcType() {
        return layout.getCrcType();
    }

    public FILEDATAMODEL$OnDiskFormat$Extensions getExtensions() {
        return layout.getExtensions();
    }
}
