/*
 * Collects the parts of a file storage descriptor through chained setters, and build then
 * assembles the descriptor from whatever was set. The access capability goes in as it is, and the
 * stored layout is converted by toClientLayout. The replication factor and on-disk format are
 * copied from the storage layout only when it carries them. Parts left unset are simply absent
 * from the descriptor, and writeTo and fillResponse each put a freshly built descriptor into a
 * response builder.
 */
package com.peldavik.metadata;

import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.FILEDATAMODEL$Segment$Builder;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor$Builder;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.MRCHIGHLEVEL$GetOrCreateSegmentResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$RenewedCredentials$Builder;

/**
 * Builds the file storage descriptor a client needs to do I/O on a file: its access capability
 * and its layout over the data devices, with the storage layout it was placed by.
 */
public class FileLayoutBuilder {
    private final EncryptionKeyProvider keyProvider;
    /**
     * Every optional part starts as null and mixedLayout starts as false; build skips each part
     * that is null.
     */
    private FILEDATAMODEL$FileAccessCapability capability;
    private MRCDATAMODEL$FileLayout fileLayout;
    private MRCDATAMODEL$StorageLayout storageLayout;
    private FILEDATAMODEL$FileEncryptionContext encryptionContext;
    private MRCDATAMODEL$FileMetadata$SegmentCreationParameters layoutParameters;
    private boolean mixedLayout;

    /** The provider issues segment keys for new segments; null for files that get none. */
    public FileLayoutBuilder(EncryptionKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public EncryptionKeyProvider getKeyProvider() {
        return keyProvider;
    }

    public FileLayoutBuilder setAccessCapability(FILEDATAMODEL$FileAccessCapability capability) {
        this.capability = capability;
        return this;
    }
    public FILEDATAMODEL$FileAccessCapability getAccessCapability() {
        return capability;
    }

    public FileLayoutBuilder setFileLayout(MRCDATAMODEL$FileLayout fileLayout) {
        this.fileLayout = fileLayout;
        return this;
    }

    /**
     * The builder is built right away, so later changes to it do not reach the layout held here.
     */
    public FileLayoutBuilder setFileLayout(MRCDATAMODEL$FileLayout$Builder fileLayout) {
        return setFileLayout(fileLayout.build());
    }

    public MRCDATAMODEL$FileLayout getFileLayout() {
        return fileLayout;
    }

    public FileLayoutBuilder setStorageLayout(MRCDATAMODEL$StorageLayout storageLayout) {
        this.storageLayout = storageLayout;
        return this;
    }

    public FileLayoutBuilder setEncryptionContext(FILEDATAMODEL$FileEncryptionContext encryptionContext) {
        this.encryptionContext = encryptionContext;
        return this;
    }

    public FILEDATAMODEL$FileEncryptionContext getEncryptionContext() {
        return encryptionContext;
    }

    public FileLayoutBuilder setLayoutParameters(MRCDATAMODEL$FileMetadata$SegmentCreationParameters parameters) {
        this.layoutParameters = parameters;
        return this;
    }
    public MRCDATAMODEL$FileMetadata$SegmentCreationParameters getLayoutParameters() {
        return layoutParameters;
    }

    public FileLayoutBuilder setMixedLayout(boolean mixedLayout) {
        this.mixedLayout = mixedLayout;
        return this;
    }

    public boolean isMixedLayout() {
        return mixedLayout;
    }

    /** The layout in the form the data service and clients read: segments of replica sets. */
    static FILEDATAMODEL$FileLayout toClientLayout(MRCDATAMODEL$FileLayout layout) {
        // Only the layout version, each segment's start offset, and each stripe's device ids and
        // version are copied. For example, a version 7 layout with a segment at offset 0, whose
        // single stripe is on devices 3 and 5 at version 2, becomes a version 7 client layout with
        // one segment at 0 and one stripe [3, 5] at version 2.
        FILEDATAMODEL$FileLayout$Builder result = FILEDATAMODEL$FileLayout.newBuilder().setVersion(layout.getVersion());
        for (MRCDATAMODEL$Segment segment : layout.getSegmentList()) {
            FILEDATAMODEL$Segment$Builder s = FILEDATAMODEL$Segment.newBuilder().setStartOffset(segment.getStartOffset());
            // Stripes are added in their stored order, so stripe numbers match in both forms.
            for (MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                s.addStripe(FILEDATAMODEL$ReplicaSet.newBuilder()
                        .addAllDeviceId(stripe.getDeviceIdList()).setVersion(stripe.getVersion()));
            }
            result.addSegment(s);
        }
        return result.build();
    }

    public FILEDATAMODEL$FileStorageDescriptor build() {
        FILEDATAMODEL$FileStorageDescriptor$Builder descriptor = FILEDATAMODEL$FileStorageDescriptor.newBuilder();
        if (capability != null) {
            descriptor.setAccessCapability(capability);
        }
        if (fileLayout != null) {
            descriptor.setFileLayout(toClientLayout(fileLayout));
        }
        // Checking presence rather than value means a factor that was never set stays unset in the
        // descriptor instead of being sent as a default.
        if (storageLayout != null && storageLayout.hasReplicationFactor()) {
            descriptor.setReplicationFactor(storageLayout.getReplicationFactor());
        }
        if (storageLayout != null && storageLayout.hasOnDiskFormat()) {
            descriptor.setOnDiskFormat(storageLayout.getOnDiskFormat());
        }
        return descriptor.build();
    }

    /**
     * Each call builds a new descriptor from the current fields, so setters called between calls
     * show up in the next result.
     */
    public void writeTo(MRCHIGHLEVEL$RenewedCredentials$Builder result) {
        result.setFileStorageDescriptor(build());
    }

    public void fillResponse(MRCHIGHLEVEL$GetOrCreateSegmentResponse$Builder response) {
        response.setFileStorageDescriptor(build());
    }
}
