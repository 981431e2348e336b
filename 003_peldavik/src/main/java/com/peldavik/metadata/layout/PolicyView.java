package com.peldavik.metadata.layout;

import com.peldavik.common.placement.LayoutConfigFactory;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$IoPriority;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$LockScope;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.POLICIESDATAMODEL$TimestampUpdatePolicy;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration$Builder;

/** What the policies in force say about a file: its layout, I/O policy and time stamp updates. */
public class PolicyView {

    /** How long an access time may lag behind when the policies do not say (one day). */
    static final LongConstant defaultAtimeUpdateAfterSeconds =
            new LongConstant("metadata.policies.defaultUpdateFileAtimeAfterSeconds", 86400L);

    protected final POLICIESDATAMODEL$Policies policies;

    /** How long an access time may lag behind when the policies do not say (seconds). */
    public static long defaultAtimeUpdateAfterSeconds() {
        return defaultAtimeUpdateAfterSeconds.get();
    }

    public PolicyView(POLICIESDATAMODEL$Policies policies) {
        this.policies = policies;
    }

    public POLICIESDATAMODEL$Policies getPolicies() {
        return policies;
    }

    public POLICIESDATAMODEL$TimestampUpdatePolicy getTimestampUpdatePolicy() {
        POLICIESDATAMODEL$TimestampUpdatePolicy policy = policies.getTimestampUpdatePolicy();
        if (policy.hasUpdateFileAtimeAfterSeconds()) {
            return policy;
        }
        return policy.toBuilder().setUpdateFileAtimeAfterSeconds(defaultAtimeUpdateAfterSeconds.get()).build();
    }

    /** The storage layout the policies ask for. */
    public MRCDATAMODEL$StorageLayout getStorageLayout() {
        VOLUMECONFIGURATION$FileLayoutConfiguration$Builder layout = LayoutConfigFactory.createFileLayout(policies);
        return MRCDATAMODEL$StorageLayout.newBuilder()
                .setOnDiskFormat(layout.getOnDiskFormat())
                .setDistribution(layout.getDistribution())
                .setReplicationFactor(layout.getReplicationFactor())
                .build();
    }

    /** The I/O policy clients use for the file. */
    public FILEDATAMODEL$IoPolicy toIoPolicy() {
        return FILEDATAMODEL$IoPolicy.newBuilder()
                .setIoPriority(FILEDATAMODEL$IoPolicy$IoPriority.NORMAL_PRIORITY)
                .setLockScope(FILEDATAMODEL$IoPolicy$LockScope.GLOBAL)
                .build();
    }
}
