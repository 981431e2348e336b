/*
 * Sends Flease protocol messages to other devices over RPC. send wraps the serialized message with
 * the sender's and the destination's device ids, starts a latency timer, and resolves the
 * destination address. A FleaseSender, built from this sender, the timer, the destination and the
 * request, carries on from there.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.DeviceAvailability;
import com.peldavik.flease.FleaseEndpoint;
import com.peldavik.flease.MessageTransport;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.pbrpc.dispatch.RequestDispatcher;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEFLEASE$FleaseMessageRequest;
import com.peldavik.rpc.RpcClient;

/**
 * Implementation of Flease message sender on top of RPC client
 */
class FleaseMessageSender implements MessageTransport {

    private static final LatencyMetric sendLatency = new LatencyMetric("/data/flease/send",
            "latency of sending flease messages to other devices", LatencyMetric.UNIT);

    final RpcClient rpcClient;

    final DeviceAvailability dataDevice;

    /**
     * send itself does not use rpcHandler or flease; they are kept for the FleaseSender that
     * receives this object.
     */
    final RequestDispatcher rpcHandler;

    final FleaseReplica flease;

    FleaseMessageSender(
            FleaseReplica flease,
            DeviceAvailability dataDevice,
            RpcClient rpcClient,
            RequestDispatcher rpcHandler) {
        this.flease = flease;
        this.dataDevice = dataDevice;
        this.rpcClient = rpcClient;
        this.rpcHandler = rpcHandler;
    }

    @Override
    public void send(FleaseMessage message, FleaseEndpoint to) {
        // The endpoint must be a ConfigHelper, such as those DeviceIdCache creates; any other
        // FleaseEndpoint fails this cast with ClassCastException.
        ConfigHelper destination = (ConfigHelper) to;

        STORAGESERVICEFLEASE$FleaseMessageRequest request =
                STORAGESERVICEFLEASE$FleaseMessageRequest.newBuilder()
                        .setSenderDeviceIdBytes(dataDevice.getDevice().getDeviceIdBytes())
                        .setDeviceId(destination.getDeviceId())
                        .setFleaseMessage(message.toBytes())
                        .build();

        // Started before address resolution, so the measurement includes the resolve step.
        LatencyTimer timer = sendLatency.start();

        rpcClient.resolve(destination.getAddress(),
                new FleaseSender(this, timer, destination, request));
    }

}
