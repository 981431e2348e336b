/*
 * Stand-in for qmkdev, the outside device tool that task/makedevice/MakeDeviceSteps runs on a mounted
 * device (with qmkdev's arguments: -t the device type, -T the initial device tags, the mount point),
 * here on a directory of this machine, which it makes a test device: it asks the registry for a device
 * id (DIRREGISTRY assignDeviceId, with the tags) and writes the device marker
 * (common.devices.DeviceDescriptor.MARKER_FILE) that the data and metadata services' test device
 * scanners read.
 *
 * Usage: MakeTestDevice <registry host:port> [-t DATA|METADATA|REGISTRY] [-T tag,...] <directory>
 */
package com.peldavik.stubs;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest$Builder;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdResponse;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$DeviceTags;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class MakeTestDevice {
    public static void main(String[] args) throws Exception {
        DIRTYPES$ServiceOrDeviceType type = DIRTYPES$ServiceOrDeviceType.DATA_DEVICE;
        DIRREGISTRY$AssignDeviceIdRequest$Builder request = DIRREGISTRY$AssignDeviceIdRequest.newBuilder();
        int i = 1;
        for (; i < args.length - 1; i += 2) {
            if (args[i].equals("-t")) {
                type = DIRTYPES$ServiceOrDeviceType.valueOf(args[i + 1].equals("REGISTRY") ? "DIR_DEVICE"
                        : args[i + 1] + "_DEVICE");
            } else if (args[i].equals("-T")) {
                request.setDeviceTags(DIRREGISTRY$DeviceTags.newBuilder().addAllTags(Arrays.asList(args[i + 1].split(","))));
            } else {
                break;
            }
        }
        if (i != args.length - 1) {
            System.err.println("usage: MakeTestDevice <registry host:port> [-t DATA|METADATA|REGISTRY] [-T tag,...] <directory>");
            System.exit(2);
        }
        File dir = new File(args[i]);
        File marker = new File(dir, DeviceDescriptor.MARKER_FILE);
        if (marker.exists()) {
            System.err.println(dir + " is a device already");
            System.exit(1);
        }
        RpcClient client = new RpcClientBuilder().setRegistryTargets(new String[] {args[0]}, "localhost")
                .withName("mkdevice").build();
        client.start();
        DIRREGISTRY$AssignDeviceIdResponse response = new RegistryClientFactory(client.getChannelFactory())
                .dirRegistryClient().assignDeviceId(request
                        .addDeviceType(type).setDeviceModel("directory").setDeviceSerialNumber(dir.getAbsolutePath())
                        .setDetectedHardwareType(DIRREGISTRY$DeviceHardwareType.UNKNOWN).build());
        dir.mkdirs();
        Files.write(marker.toPath(), ("device_id=" + response.getDeviceId() + "\ndevice_type=" + type + "\n")
                .getBytes(StandardCharsets.UTF_8));
        System.out.println("device " + response.getDeviceId() + " at " + dir);
        System.exit(0);
    }
}
