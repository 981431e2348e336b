package com.peldavik.metadata;

import com.peldavik.common.devices.DeviceTable;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata$Builder;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata$FileState;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The dynamic metadata of a file (its layout over the data devices, state, remote stubs), as
 * stored in the dynamic metadata index under the file id.
 */
public class FileEntry {
    private final long fileId;
    private final MRCDATAMODEL$DynamicFileMetadata$Builder metadata;

    public FileEntry(long fileId) {
        this(fileId, (MRCDATAMODEL$DynamicFileMetadata) null);
    }

    /** A null metadata (no row in the index) gives an empty entry. */
    public FileEntry(long fileId, MRCDATAMODEL$DynamicFileMetadata metadata) {
        this.fileId = fileId;
        this.metadata = metadata == null ? MRCDATAMODEL$DynamicFileMetadata.newBuilder() : metadata.toBuilder();
    }

    public FileEntry(long fileId, MRCDATAMODEL$FileLayout layout) {
        this(fileId);
        if (layout != null) {
            metadata.setFileLayout(layout);
        }
    }

    public long getFileId() {
        return fileId;
    }

    public FileEntry copy() {
        return new FileEntry(fileId, metadata.build());
    }

    public MRCDATAMODEL$DynamicFileMetadata getMetadata() {
        return metadata.build();
    }
    public boolean isEmpty() {
        return getMetadata().equals(MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance());
    }

    /** The file layout, or null if the file has none yet. */
    public MRCDATAMODEL$FileLayout getFileLayout() {
        return metadata.hasFileLayout() ? metadata.getFileLayout() : null;
    }

    public void setFileLayout(MRCDATAMODEL$FileLayout layout) {
        metadata.setFileLayout(layout);
    }

    /** The layout as stored; its replica sets name data devices by id, which the table resolves. */
    public MRCDATAMODEL$FileLayout getLayout(DeviceTable devices) {
        return getFileLayout();
    }

    public SegmentLayout getSegmentLayout() {
        return new SegmentLayout(this);
    }

    public long getLastScrubTimestampS() {
        return metadata.getLastScrubTimestampS();
    }

    public long getLayoutVersion() {
        return metadata.hasFileLayout() ? metadata.getFileLayout().getVersion() : 0;
    }

    /** Every data device holding a replica of some stripe, in layout order. */
    public Set<Long> getDeviceIds() {
        Set<Long> ids = new LinkedHashSet<>();
        if (metadata.hasFileLayout()) {
            for (MRCDATAMODEL$Segment segment : metadata.getFileLayout().getSegmentList()) {
                for (MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                    ids.addAll(stripe.getDeviceIdList());
                }
            }
        }
        return ids;
    }
    /** Number of stripe replicas per data device. */
    public Map<Long, Long> getDeviceUsage() {
        Map<Long, Long> usage = new HashMap<>();
        if (metadata.hasFileLayout()) {
            for (MRCDATAMODEL$Segment segment : metadata.getFileLayout().getSegmentList()) {
                for (MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                    for (long deviceId : stripe.getDeviceIdList()) {
                        usage.merge(deviceId, 1L, Long::sum);
                    }
                }
            }
        }
        return usage;
    }

    /** For each data device, the highest replica set version it holds. */
    public Map<Long, Long> getOsdLayoutVersions() {
        Map<Long, Long> versions = new HashMap<>();
        if (metadata.hasFileLayout()) {
            for (MRCDATAMODEL$Segment segment : metadata.getFileLayout().getSegmentList()) {
                for (MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                    for (long deviceId : stripe.getDeviceIdList()) {
                        versions.merge(deviceId, stripe.getVersion(), Math::max);
                    }
                }
            }
        }
        return versions;
    }

    /** The failure domain spread all segments share; MACHINE when the file has no segments. */
    /** The failure domain spread of the file's segments by name (the weakest); null without layout. */
    public String getEffectiveFailureDomain() {
        GLOBALCONFIGURATION$FailureDomainType domain = getFailureDomain();
        return domain == null ? null : domain.name();
    }

    public GLOBALCONFIGURATION$FailureDomainType getFailureDomain() {
        GLOBALCONFIGURATION$FailureDomainType domain = null;
        if (metadata.hasFileLayout()) {
            for (MRCDATAMODEL$Segment segment : metadata.getFileLayout().getSegmentList()) {
                domain = domain == null ? segment.getEffectiveFailureDomainSpread()
                        : SegmentLayout.combineFailureDomains(domain, segment.getEffectiveFailureDomainSpread());
            }
        }
        return domain == null ? GLOBALCONFIGURATION$FailureDomainType.MACHINE : domain;
    }

    /** The entry itself as the view of its replication state. */
    public FileEntry getStatus() {
        return this;
    }

    /** True if some segment or replica set still has to catch up after a device change. */
    public boolean isCatchUpRequired() {
        if (metadata.hasFileLayout()) {
            for (MRCDATAMODEL$Segment segment : metadata.getFileLayout().getSegmentList()) {
                if (segment.getRequiresCatchUp()) {
                    return true;
                }
                for (MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                    if (stripe.getRequiresCatchUp()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public MRCDATAMODEL$RemoteFileStub getRemoteFileStub() {
        return metadata.getRemoteFileStubCount() == 0 ? null : metadata.getRemoteFileStub(0);
    }

    public void setRemoteFileStub(MRCDATAMODEL$RemoteFileStub stub) {
        metadata.clearRemoteFileStub().addRemoteFileStub(stub);
    }

    public void clearRemoteFileStub() {
        metadata.clearRemoteFileStub();
    }

    public void setFileState(MRCDATAMODEL$DynamicFileMetadata$FileState state) {
        metadata.setLocalFileState(state);
    }

    public void setEcRestored(boolean restored) {
        metadata.setRestoredEcFile(restored);
    }

    public long getRepairedFromMinorityTimestampS() {
        return metadata.getRepairedFromMinorityTimestampS();
    }

    @Override
    public String toString() {
        return fileId + ": " + getMetadata();
    }
}
