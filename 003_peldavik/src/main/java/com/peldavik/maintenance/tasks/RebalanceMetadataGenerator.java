/*
 * Turns a metadata rebalance request into a single REBALANCE_METADATA_DEVICES descriptor that
 * lists all of the request's restricted device ids. Unlike the data-device generator, it looks
 * nothing up in the system state, so ids of unknown devices pass straight through.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * {@link TaskGenerator} for
 * {@link MAINTENANCEDATAMODEL$TaskType#REBALANCE_METADATA}.
 */
class RebalanceMetadataGenerator extends TaskGenerator {
    /**
     * The emitted type differs from the request type, REBALANCE_METADATA, that getTaskType
     * returns.
     */
    private static final Collection taskTypes =
            Collections.unmodifiableCollection(EnumSet
                    .of(MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA_DEVICES));

    @Override
    MAINTENANCEDATAMODEL$TaskType getTaskType() {
        return MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA;
    }

    @Override
    Collection getSupportedTypes() {
        return taskTypes;
    }

    @Override
    public Collection generate(SystemState systemState,
            MaintenanceTask request) {
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor = buildDescriptor(
                request.getRestrictToDevicesList());

        // Returns an immutable one-element set. An empty device list still yields one descriptor,
        // just without any device restriction.
        return Collections.singleton(descriptor);
    }

    private static MAINTENANCEDATAMODEL$TaskDescriptor buildDescriptor(
            Collection rebalanceDeviceIds) {
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA_DEVICES)
                .addAllRestrictToDevices(rebalanceDeviceIds)
                .build();
    }

}
