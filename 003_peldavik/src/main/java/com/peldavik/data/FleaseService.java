/*
 * Each UDP payload is decoded as a flease request and looked up in the shared device map by its
 * device id, and the request goes to that device's lease service. Nothing is sent back to the
 * sender. A payload for a device id not in the map, or one that cannot be parsed, is dropped with
 * a log entry.
 */
package com.peldavik.data;

import com.google.protobuf.CodedInputStream;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.availability.UdpMessageHandler;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.STORAGESERVICEFLEASE$FleaseMessageRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Receives the flease messages other data services send over UDP (STORAGESERVICEFLEASE, interface
 * 33001, procedure 1) and hands each to the lease service of the device it is addressed to.
 */
public class FleaseService implements UdpMessageHandler {
    private static final int INTERFACE_ID = 33001;
    private static final int PROC_ID = 1;

    /**
     * Device map shared with the rest of the service and looked up by the request's device id. Its
     * values must be StorageDevice instances, since handleMessage casts them.
     */
    private final Map devices;

    public FleaseService(Map devices) {
        this.devices = devices;
    }

    /**
     * Together with getProcId, this tells the UDP layer which messages this handler takes.
     */
    public int getInterfaceId() {
        return INTERFACE_ID;
    }

    public int getProcId() {
        return PROC_ID;
    }

    @Override
    public void handleMessage(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream is) {
        try {
            STORAGESERVICEFLEASE$FleaseMessageRequest request =
                    STORAGESERVICEFLEASE$FleaseMessageRequest.parseFrom(is);
            // A device id with no entry gives null here, which the next check drops at debug
            // level.
            StorageDevice device = (StorageDevice) devices.get(request.getDeviceId());
            if (device == null) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "flease message from %s for unknown device %d dropped",
                        address, request.getDeviceId());
                return;
            }
            device.getLeaseService().handleMessage(request);
        } catch (IOException e) {
            Logging.logError(this, "Malformed flease message from " + address + " dropped", e);
        }
    }
}
