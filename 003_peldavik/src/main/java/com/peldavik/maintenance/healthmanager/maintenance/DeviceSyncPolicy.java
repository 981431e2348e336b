/*
 * On each observed device, drops the service link of every content entry whose service the system
 * state no longer knows or marks as deregistered, logging each one.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.d.model.DeviceContentInfo;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.DeviceService;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps device contents in step with the service registrations: a content still served by a
 * service that has been deregistered loses that service (its last seen location is kept).
 */
public class DeviceSyncPolicy extends HealthPolicyTask {
    private static final String NAME = "DeviceSync";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void observeDevice(DeviceEditor device) {
        List<DeviceContentInfo> stale = new ArrayList<>();
        for (DeviceContentInfo content : device.getContents()) {
            String serviceUuid = content.getServiceUuid();
            // A content entry without a service UUID has no link to check.
            if (Strings.isNullOrEmpty(serviceUuid)) {
                continue;
            }
            DeviceService service = SystemStateProvider.getState().getService(serviceUuid);
            // A UUID missing from the current state is handled the same as a deregistered service.
            if (service == null || service.isDeregistered()) {
                stale.add(content);
            }
        }
        // Edits happen in a second pass, after the walk over getContents() has finished, so the
        // device is not changed while its contents are being iterated.
        for (DeviceContentInfo content : stale) {
            device.deregisterContentService(content.getContentType(), content.getServiceUuid());
            log(String.format("Device %d: %s no longer served by deregistered service %s",
                    device.getDeviceId(), content.getContentType(), content.getServiceUuid()));
        }
    }
}
