/*
 * Turns each storage device handed to it into at most one target mount entry, appended to a shared
 * response builder. It finds the device's current mount state in a caller-supplied map keyed by
 * filesystem UUID, so devices with no UUID or no map entry add nothing. Decommissioned devices,
 * and devices whose mount state is set to anything but MOUNTED, are given the target UNMOUNTED.
 * All other devices are given the target MOUNTED, a filesystem-check setting chosen by the policy,
 * and a trim method. The Predicate entry point casts its argument to a StorageDevice and returns
 * false for every device.
 */
package com.peldavik.registry.service;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$TrimDeviceMethod;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState$Builder;
import com.peldavik.proto.DIRREGISTRY$GetDeviceMountStatesResponse$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig$AutoFilesSystemCheckOnDeviceMount;

import java.util.Map;

class DeviceMountStateUpdater implements Predicate {
  private final DeviceRegistryService registry;
  /**
   * Values are read back and cast to DeviceMountState. The map is only read here and stays owned
   * by the caller.
   */
  private final Map mountStatesByFsUuid;
  /**
   * Each call adds at most one entry, so two devices sharing a UUID yield two entries built from
   * the same stored state.
   */
  private final DIRREGISTRY$GetDeviceMountStatesResponse$Builder responseBuilder;
  private final GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig$AutoFilesSystemCheckOnDeviceMount fsCheckPolicy;

  DeviceMountStateUpdater(final DeviceRegistryService registry, final Map mountStates,
      final DIRREGISTRY$GetDeviceMountStatesResponse$Builder responseBuilder,
      GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig$AutoFilesSystemCheckOnDeviceMount fsCheckPolicy) {
    this.registry = registry;
    mountStatesByFsUuid = mountStates;
    this.responseBuilder = responseBuilder;
    this.fsCheckPolicy = fsCheckPolicy;
  }
  
  public boolean updateDeviceMountState(final DIRDATAMODEL$StorageDevice device) {
    if (device.hasFsUuid()) {
      if (mountStatesByFsUuid.containsKey(device.getFsUuid())) {
        final DIRREGISTRY$DeviceMountState mountState =
            (DIRREGISTRY$DeviceMountState) mountStatesByFsUuid.get(device
                .getFsUuid());
        // Decommissioning is checked first, so such a device is unmounted even when its own mount
        // state says MOUNTED.
        if (device.hasDeviceStatus()
            && device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
          responseBuilder.addDeviceMountState(mountState.toBuilder().setTargetMountState(
              DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED));
        } else if (device.hasMountState() && device.getMountState() != DIRDATAMODEL$StorageDevice$MountState.MOUNTED) {
          responseBuilder.addDeviceMountState(mountState.toBuilder().setTargetMountState(
              DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED));
        } else {
          final DIRREGISTRY$DeviceMountState$Builder updatedDeviceMountState = mountState.toBuilder();
          // ALWAYS forces ENABLED and DISABLE forces DISABLED, while any other policy keeps the
          // device's own setting. The policy must be non-null here, since a switch on a null enum
          // throws NullPointerException.
          switch (fsCheckPolicy) {
            case ALWAYS:
              updatedDeviceMountState.setFilesystemCheckBeforeMount(DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount.ENABLED);
              break;
            case DISABLE:
              updatedDeviceMountState.setFilesystemCheckBeforeMount(DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount.DISABLED);
              break;
            default:
              updatedDeviceMountState.setFilesystemCheckBeforeMount(device.getFilesystemCheckBeforeMount()); 
          }
          // trim only on ssd
          final boolean isSsd = device.getDetectedDiskType() == DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK
              || device.getDetectedDiskType() == DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK_NVME;
          // For example, a rotating disk whose trim method is set still gets NONE; only the two
          // solid-state types keep their own method.
          updatedDeviceMountState.setTrimDeviceMethod(isSsd ? device.getTrimDeviceMethod() : DIRDATAMODEL$StorageDevice$TrimDeviceMethod.NONE);

          updatedDeviceMountState.setTargetMountState(DIRDATAMODEL$StorageDevice$MountState.MOUNTED);
          responseBuilder.addDeviceMountState(updatedDeviceMountState);
        }
      }
    }
    return false;
  }

  @Override
  public boolean apply(final Object device) {
    // Any argument that is not a StorageDevice throws ClassCastException.
    return updateDeviceMountState((DIRDATAMODEL$StorageDevice) device);
  }

}
