/*
 * Starts a DataService end to end. A TestRegistry in a temporary directory provides registry
 * clients and settings; the test prepares a device directory as the device tool would, writes a
 * config that names the parent directory as the device directory, starts the service, and polls
 * snapshots of the registry until the device lists content registered by service "data-test". The
 * service is shut down in a finally block and the registry is closed by try-with-resources, so
 * neither outlives the test when an assertion fails.
 */
package com.peldavik.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.config.ServiceProperties;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceContentInfo;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.TestRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/** The data service starts from its settings, finds the device under its device directory and registers it. */
class DataServiceStartTest {
    @Test
    void registersItsDevice(@TempDir Path dir) throws Exception {
        try (TestRegistry registry = new TestRegistry(dir)) {
            DIRREGISTRYServiceClient devices = registry.clients.dirRegistryClient();
            // The device sits in data-devices/dd1; the config below names data-devices, the
            // parent, as the directory to search.
            Path device = Files.createDirectories(dir.resolve("data-devices/dd1"));
            // what the device tool does: a device id from the registry, the marker in the directory
            long id = devices.assignDeviceId(DIRREGISTRY$AssignDeviceIdRequest.newBuilder()
                    .addDeviceType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE).setDeviceModel("directory")
                    .setDeviceSerialNumber(device.toString())
                    .setDetectedHardwareType(DIRREGISTRY$DeviceHardwareType.UNKNOWN).build()).getDeviceId();
            // The marker file holds the assigned id and the device type as key=value lines.
            Files.writeString(device.resolve(DeviceDescriptor.MARKER_FILE),
                    "device_id=" + id + "\ndevice_type=DATA_DEVICE\n");
            Path cfg = dir.resolve("data.cfg");
            // The name passed to settings is the registering service uuid expected below, and the
            // appended line points the service at the device directory.
            Files.writeString(cfg, registry.settings("data-test") + "test.device.dir = " + device.getParent() + "\n");
            DataService data = new DataService(new DataServiceConfig(new ServiceProperties(cfg.toString())));
            data.start();
            try {
                String registeredBy = "";
                // Polls up to 100 times at 100 ms, about 10 seconds, and stops once any uuid is
                // found; each round opens and closes a fresh snapshot.
                for (int i = 0; i < 100 && registeredBy.isEmpty(); i++) {
                    Thread.sleep(100);
                    try (DatabaseTransaction db = SystemStateProvider.getSnapshot()) {
                        for (DeviceContentInfo content : db.getDeviceById(id).getContents()) {
                            // Every content's uuid is appended, so a second registration would
                            // make the string differ from "data-test".
                            registeredBy += content.getServiceUuid();
                        }
                    }
                }
                assertEquals("data-test", registeredBy);
            } finally {
                data.shutdown();
            }
        }
    }
}
