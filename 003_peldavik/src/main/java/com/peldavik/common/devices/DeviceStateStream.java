/*
 * Keeps a registry stream of state updates for a chosen set of device ids, with subscribeToDevices
 * building the request. The sendRequest and applyResponse overrides cast the generic messages and
 * pass them to startStream and handleResponse. Each response goes whole to every state listener.
 * The filesystem uuids of devices whose target mount state is UNMOUNTED then go as one list to
 * every unmount listener.
 */
package com.peldavik.common.devices;

import com.google.common.collect.Lists;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateRequest;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateResponse;
import com.peldavik.proto.DIRREGISTRYServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stream subscription to device state updates.
 */
public class DeviceStateStream extends StreamSubscription {

    /**
     * Built from the parent id and sent in every subscription request.
     */
    private final String streamId;
    private final DIRREGISTRYServiceClient client;
    private final List<DeviceStateListener> stateListeners;
    private final List<UnmountListener> unmountListeners;

    public DeviceStateStream(String parentId, DIRREGISTRYServiceClient client,
                             ScheduledExecutorService executor) {
        super("devices", parentId,
              DIRREGISTRY$StreamDeviceStateResponse.getDefaultInstance(), executor);
        this.client = client;
        streamId = "devices#" + parentId;

        // Listeners are added through package-private methods and called in the order they were
        // added.
        stateListeners = new ArrayList<>(1);
        unmountListeners = new ArrayList<>(1);
    }

    /**
     * Subscribes for updates on a list of devices.
     */
    public void subscribeToDevices(List<Long> deviceIds) {
        // The request carries the complete given id list together with streamId.
        updateSubscription(DIRREGISTRY$StreamDeviceStateRequest.newBuilder()
                .setStreamId(streamId)
                .addAllDevice(deviceIds)
                .build());
    }

    protected void startStream(DIRREGISTRY$StreamDeviceStateRequest request, RpcControl control) {
        client.streamDeviceState(request, control);
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "Subscribed for updates on devices %s.", request.getDeviceList());
    }

    void addStateListener(DeviceStateListener listener) {
        stateListeners.add(listener);
    }

    void addUnmountListener(UnmountListener listener) {
        unmountListeners.add(listener);
    }

    protected void handleResponse(DIRREGISTRY$StreamDeviceStateResponse response, boolean fullUpdate) {
        // Stays null until a uuid is found, so unmount listeners are skipped for responses with
        // nothing to unmount.
        List<String> fsUuidsToUnount = null;
        for (DIRREGISTRY$DeviceState deviceState : response.getDeviceList()) {
            if (deviceState.hasDeviceMountState()) {
                DIRREGISTRY$DeviceMountState mountState = deviceState.getDeviceMountState();
                // Only devices whose target mount state is set to UNMOUNTED count.
                if (mountState.hasTargetMountState() 
                        && mountState.getTargetMountState() == DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED) {
                    // Without a filesystem uuid there is nothing to pass on, so the device is only
                    // logged and not added.
                    if (mountState.getFsUuid().isEmpty()) {
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Device %d should be unmounted, but filesystem uuid unknown: %s. Not unmounting.",
                            deviceState.getDeviceId(),
                            TextFormat.shortDebugString(mountState));
                    } else {
                        // Uuids are gathered in response order, and a uuid listed twice is kept
                        // twice.
                        if (fsUuidsToUnount == null) {
                            fsUuidsToUnount = Lists.newArrayList(mountState.getFsUuid());
                        } else {
                            fsUuidsToUnount.add(mountState.getFsUuid());
                        }
                    }
                }
            }
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "handleResponse %s.", response);
        // State listeners see every response, including those with nothing to unmount, before
        // unmount listeners are called.
        for (DeviceStateListener listener : stateListeners) {
            listener.onDeviceStateChanged(response);
        }

        if (fsUuidsToUnount != null) {
            for (UnmountListener listener : unmountListeners) {
                listener.onDevicesUnmounting(fsUuidsToUnount);
            }
        }
    }

    @Override
    protected String describe() {
        return client.toString();
    }

    @Override
    protected void applyResponse(Message response, boolean fullUpdate) {
        // Casts to the device state response type, so any other message throws ClassCastException.
        handleResponse((DIRREGISTRY$StreamDeviceStateResponse) response, fullUpdate);
    }

    @Override
    protected void sendRequest(Message request, RpcControl control) {
        startStream((DIRREGISTRY$StreamDeviceStateRequest) request, control);
    }
}
