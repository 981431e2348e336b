/*
 * Classifies storage devices into the tallies of a shared DeviceCounts, using service availability
 * and dynamic device info from the owning DeviceRegistryService. apply casts each input to a
 * StorageDevice and calls evaluate, which returns false on every path, so the predicate is used
 * for its counting side effects rather than for filtering. A failed device-info lookup is stored
 * in the first slot of the caller's errorHolder array and ends that device's evaluation.
 */
package com.peldavik.registry.service;

import com.google.common.base.Predicate;
import com.peldavik.d.model.SystemState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DynamicStorageDeviceInfo;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class DeviceStateCheck implements Predicate {
    final DeviceCounts counts;
    final SystemState lookup;
    /**
     * One-slot out parameter; a later lookup failure overwrites an earlier one.
     */
    final RPC$RPCHeader$ErrorResponse[] errorHolder;
    final DeviceRegistryService owner;

    DeviceStateCheck(DeviceRegistryService owner, DeviceCounts counts,
                     SystemState lookup, RPC$RPCHeader$ErrorResponse[] errorHolder) {
        this.owner = owner;
        this.counts = counts;
        this.lookup = lookup;
        this.errorHolder = errorHolder;
    }

    /**
     * Order matters: decommissioned devices stop at once, the service tallies come before the info
     * lookup, and the state tallies follow it. Example: a healthy ONLINE device whose only service
     * is unavailable adds to devicesWithService, unavailableOnline and onlineUnavailable.
     */
    public boolean evaluate(DIRDATAMODEL$StorageDevice device) {
        if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
            counts.decommissioned++;
            return false;
        }

        boolean serviceOnline = false;
        boolean hasService = false;
        for (DIRDATAMODEL$DeviceContent content : device.getContentList()) {
            if (content.hasServiceUuid()) {
                hasService = true;
                // A service missing from the availability view gives null and counts as
                // unavailable; one available service is enough to set serviceOnline.
                RegistryStatus serviceInfoOrNull = owner.serviceAvailability.getServiceStatus(content.getServiceUuid(), false);
                if (serviceInfoOrNull != null) {
                    serviceOnline |= serviceInfoOrNull.getIsAvailable();
                }
            }
        }
        if (hasService) {
            counts.devicesWithService++;
        } else {
            counts.devicesWithoutService++;
        }

        // Counted before the lookup below, so this tally still rises when that lookup fails.
        if (!serviceOnline && (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE
                || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.OFFLINE
                || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN)) {
            counts.unavailableOnline++;
        }

        DIRREGISTRY$DynamicStorageDeviceInfo deviceInfo;
        try {
            deviceInfo = owner.dynamicDeviceInfo.findDeviceInfo(lookup, device.getDeviceId());
        } catch (ErrorResponseException ex) {
            errorHolder[0] = ex.getErrorResponse();
            return false;
        }

        boolean isDefective = device.getDeviceHealth().getHealthStatus()
                == DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE;
        // A device with no mount state counts as unmounted.
        boolean unMounted = !device.hasMountState() || device.getMountState() == DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED;
        boolean emptyDevice = deviceInfo.getIsEmpty();

        // Defective devices stop here whatever their status; only non-empty ones are tallied.
        if (isDefective) {
            if (!emptyDevice) {
                counts.defectiveNotEmpty++;
            }
            return false;
        }

        if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.OFFLINE) {
            // This tally takes offline devices with an available service and no mount; other
            // offline devices split into empty and non-empty.
            if (serviceOnline && unMounted) {
                counts.offlineAvailableMounted++;
            } else if (emptyDevice) {
                counts.emptyDevices++;
            } else {
                counts.offlineNonEmpty++;
            }
            return false;
        }
        // Draining or regenerating devices are tallied only when empty.
        if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN
                || device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.REGENERATE) {
            if (emptyDevice) {
                counts.emptyDevices++;
            }
            return false;
        }

        if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE && !serviceOnline) {
            counts.onlineUnavailable++;
            return false;
        }

        return false;
    }

    @Override
    public boolean apply(Object input) {
        return evaluate((DIRDATAMODEL$StorageDevice) input);
    }
}
