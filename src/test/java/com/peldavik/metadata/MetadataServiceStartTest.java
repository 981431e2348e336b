/*
 * Starts a TestRegistry, then a DataService and a MetadataService, each reading a config file
 * written into the temp directory. Each config points at a device directory that device() prepared
 * with a registry-assigned id and a marker file. The data service comes up first with its device,
 * so the registry's shortened metrics round can see a data device. The test then polls the
 * registry's system state until the metadata device lists the service that registered it.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.config.ServiceProperties;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceContentInfo;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.data.DataService;
import com.peldavik.data.DataServiceConfig;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.TestRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The metadata service starts once the registry's device stream answers (after the registry's
 * metrics round has seen a data device available), then finds the device under its device
 * directory and registers it.
 */
class MetadataServiceStartTest {
    @Test
    void registersItsDevice(@TempDir Path dir) throws Exception {
        // The registry's metrics round (monitoring.reportInterval, 30 s) runs every second here.
        GlobalConstants.getInstance().setOverrideValue("monitoring.reportInterval", "1s");
        // Closing the registry comes after the inner finally has shut both services down.
        try (TestRegistry registry = new TestRegistry(dir)) {
            device(registry, dir.resolve("data-devices/dd1"), DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
            Path dataCfg = dir.resolve("data.cfg");
            // The data service's config is the registry's settings for data-test plus the
            // directory that holds dd1.
            Files.writeString(dataCfg, registry.settings("data-test") + "test.device.dir = " + dir.resolve("data-devices") + "\n");
            DataService data = new DataService(new DataServiceConfig(new ServiceProperties(dataCfg.toString())));
            data.start();

            // The metadata device's id is kept to look the device up in the registry's state.
            long id = device(registry, dir.resolve("metadata-devices/md1"), DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
            Path cfg = dir.resolve("metadata.cfg");
            Files.writeString(cfg, registry.settings("metadata-test") + "test.device.dir = " + dir.resolve("metadata-devices") + "\n");
            MetadataService metadata = new MetadataService(
                    new MetadataConfig(new ServiceProperties(cfg.toString())), new DeviceOptions(false));
            try {
                metadata.start();
                // Collects the service uuids of the device's contents. A second registration would
                // make the string longer and fail the equals below.
                String registeredBy = "";
                // Up to 100 polls of 100 ms each, about 10 s, stopping once any uuid has been
                // collected.
                for (int i = 0; i < 100 && registeredBy.isEmpty(); i++) {
                    Thread.sleep(100);
                    // A new snapshot per poll, so the loop reads the registry state anew each
                    // time.
                    try (DatabaseTransaction db = SystemStateProvider.getSnapshot()) {
                        for (DeviceContentInfo content : db.getDeviceById(id).getContents()) {
                            registeredBy += content.getServiceUuid();
                        }
                    }
                }
                assertEquals("metadata-test", registeredBy);
            } finally {
                // The metadata service shuts down before the data service, even if start or the
                // assertion fails.
                metadata.shutdown();
                data.shutdown();
            }
        } finally {
            // Restores the 30 s interval, since GlobalConstants is shared by later tests in the
            // same JVM.
            GlobalConstants.getInstance().setOverrideValue("monitoring.reportInterval", "30s");
        }
    }

    /** What the device tool does: a device id from the registry, the marker in the directory. */
    private static long device(TestRegistry registry, Path dir, DIRTYPES$ServiceOrDeviceType type) throws Exception {
        // The registry assigns an id for this device type; the directory path serves as the serial
        // number.
        long id = registry.clients.dirRegistryClient().assignDeviceId(DIRREGISTRY$AssignDeviceIdRequest.newBuilder()
                .addDeviceType(type).setDeviceModel("directory").setDeviceSerialNumber(dir.toString())
                .setDetectedHardwareType(DIRREGISTRY$DeviceHardwareType.UNKNOWN).build()).getDeviceId();
        Files.createDirectories(dir);
        // The marker holds device_id and device_type lines, which the services use to find the
        // device under their device directory.
        Files.writeString(dir.resolve(DeviceDescriptor.MARKER_FILE), "device_id=" + id + "\ndevice_type=" + type + "\n");
        return id;
    }
}
