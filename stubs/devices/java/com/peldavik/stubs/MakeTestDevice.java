/*
 * Stand-in for qmkdev, the outside device tool that task/makedevice/MakeDeviceSteps runs on a mounted
 * device: makes a directory of this machine a test device. It asks the registry for a device id (DIRREGISTRY assignDeviceId) and
 * writes the device marker (common.devices.DeviceDescriptor.MARKER_FILE) that the data and
 * metadata services' test device scanners read.
 *
 * Usage: MakeTestDevice <registry host:port> <directory> [DATA_DEVICE|METADATA_DEVICE]
 */
package com.peldavik.stubs;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdResponse;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MakeTestDevice {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        DIRTYPES$ServiceOrDeviceType type = DIRTYPES$ServiceOrDeviceType.valueOf(args.length > 2 ? args[2] : "DATA_DEVICE");
        File marker = new File(dir, DeviceDescriptor.MARKER_FILE);
        if (marker.exists()) {
            System.err.println(dir + " is a device already");
            System.exit(1);
        }
        RpcClient client = new RpcClientBuilder().setRegistryTargets(new String[] {args[0]}, "localhost")
                .withName("mkdevice").build();
        client.start();
        DIRREGISTRY$AssignDeviceIdResponse response = new RegistryClientFactory(client.getChannelFactory())
                .dirRegistryClient().assignDeviceId(DIRREGISTRY$AssignDeviceIdRequest.newBuilder()
                        .addDeviceType(type).setDeviceModel("directory").setDeviceSerialNumber(dir.getAbsolutePath())
                        .setDetectedHardwareType(DIRREGISTRY$DeviceHardwareType.UNKNOWN).build());
        dir.mkdirs();
        Files.write(marker.toPath(), ("device_id=" + response.getDeviceId() + "\ndevice_type=" + type + "\n")
                .getBytes(StandardCharsets.UTF_8));
        System.out.println("device " + response.getDeviceId() + " at " + dir);
        System.exit(0);
    }
}
