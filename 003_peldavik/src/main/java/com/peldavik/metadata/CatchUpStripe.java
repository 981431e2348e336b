/*
 * Presents one stripe that a catch-up task must bring up to date as a file entry. It holds the
 * file's record and storage descriptor plus the segment offset and stripe number that single out
 * the stripe. The ids and volume come from the record and the volume uuid, and getStripe turns
 * them into a rebuild spec addressed by the global file id.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RebuildObjectSpec;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;

/**
 * A stripe of a file that a catch-up task is to bring up to date on its devices, keyed by file id,
 * segment offset and stripe number (in that order).
 */
public class CatchUpStripe implements FileEntry {
    private final ByteString volumeUuid;
    private final FileMetadataRecord file;
    /**
     * findCatchUpStripes builds one descriptor per file and passes it in here.
     */
    private final FILEDATAMODEL$FileStorageDescriptor descriptor;
    private final long segmentOffset;
    private final int stripe;

    public CatchUpStripe(ByteString volumeUuid, FileMetadataRecord file, FILEDATAMODEL$FileStorageDescriptor descriptor,
            long segmentOffset, int stripe) {
        this.volumeUuid = volumeUuid;
        this.file = file;
        this.descriptor = descriptor;
        this.segmentOffset = segmentOffset;
        this.stripe = stripe;
    }

    @Override
    public Comparable getId() {
        return file.getId();
    }

    @Override
    public Long getFileId() {
        return file.getId();
    }

    @Override
    public String getVolumeId() {
        return volumeUuid.toStringUtf8();
    }

    @Override
    public ByteString getVolumeIdBytes() {
        return volumeUuid;
    }

    @Override
    public String getGlobalFileId() {
        // The global id combines the volume uuid and the file id, and it is formatted anew on each
        // call.
        return GlobalFileIdBytes.format(volumeUuid, file.getId()).toStringUtf8();
    }

    @Override
    public long getFileSize() {
        return file.getSize();
    }

    @Override
    public FILEDATAMODEL$FileLayout getFileLayout() {
        return descriptor.getFileLayout();
    }

    @Override
    public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
        return descriptor;
    }

    @Override
    public RebuildObjectSpec getStripe() {
        // Each call creates a new spec from the global file id, the segment offset and the stripe
        // number.
        return new RebuildObjectSpec(getGlobalFileId(), segmentOffset, stripe);
    }

    /** The placement is not checked for catch-up. */
    @Override
    public MRCMANAGEMENT$Condition getPlacementCheck() {
        return MRCMANAGEMENT$Condition.OK;
    }

    @Override
    public String toString() {
        return "file " + file.getId() + " segment " + segmentOffset + " stripe " + stripe;
    }
}
