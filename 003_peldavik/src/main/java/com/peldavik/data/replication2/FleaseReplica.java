/*
 * Wraps a Flease lease service for one data device in one of two modes: sharing a pooled
 * FleaseManager, or running its own FleaseThread registered with a watchdog. Both public
 * constructors first run the private one, which creates the RPC message sender and a per-device
 * timed status listener. Only then is the service created, since it is given those two objects.
 * Each overridden FleaseService method forwards to delegate. Incoming RPC messages enter through
 * handleMessage, and start and shutdown act on the local thread or the pooled manager depending on
 * the mode.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.DeviceAvailability;
import com.peldavik.flease.FleaseCallback;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.FleaseManager;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.FleaseThread;
import com.peldavik.flease.FleaseTransport;
import com.peldavik.flease.Lease;
import com.peldavik.flease.MessageTransport;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.dispatch.RequestDispatcher;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.MetricDefinition;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.proto.STORAGESERVICEFLEASE$FleaseMessageRequest;
import com.peldavik.rpc.RpcClient;

import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

public class FleaseReplica implements FleaseService {

    static final RPC$RPCHeader requestHeader = RPC$RPCHeader.newBuilder()
            .setCallId(0)
            .setMessageType(RPC$MessageType.RPC_REQUEST)
            .setRequestHeader(RPC$RPCHeader$RequestHeader.newBuilder()
                    .setInterfaceId(33001)
                    .setProcId(1))
            .build();

    /**
     * One shared no-op transport, passed where the service expects a FleaseTransport; it puts
     * every cell in partition 0 and ignores deliveries.
     */
    private static final FleaseTransport noOpListener =
            new NoOpStatusListener();

    private static final MetricDefinition statusLatency = new MetricDefinition(
            "/data/flease/status_change_processing_latency",
            "Latency histogram of status listener notification processing durations",
            LatencyMetric.FAST_BUCKETS);

    /**
     * Defaults are a 15 s lease timeout, 1 s dmax, 800 ms per message and 4 retries; times are
     * converted to milliseconds and cast to int before use.
     */
    private static final TimeConstant LEASE_TIMEOUT =
            new TimeConstant("osd.flease.lease_timeout", 15, TimeUnit.SECONDS);

    private static final TimeConstant DMAX = new TimeConstant("osd.flease.dmax", 1, TimeUnit.SECONDS);

    private static final TimeConstant MESSAGE_TIMEOUT =
            new TimeConstant("osd.flease.message_timeout", 800, TimeUnit.MILLISECONDS);

    private static final IntegerConstant RETRIES = new IntegerConstant("osd.flease.retries", 4);

    private static final BooleanConstant SEND_LEARN_MESSAGES =
            new BooleanConstant("data.flease.sendLearnMessages", true);

    private final DeviceAvailability dataDevice;

    /**
     * The service every forwarded call goes to: either the pooled manager's service or
     * localFlease.
     */
    private FleaseService delegate;

    /**
     * manager is set only by the pooled constructor and localFlease only by the local one, and
     * shutdown depends on that split.
     */
    private FleaseManager manager;

    private FleaseThread localFlease;

    private final MessageTransport messageSender;

    private final FleaseCallback statusListener;

    private final DeviceIdCache deviceIdCache;

    /**
     * Volatile so a listener set from one thread is visible to threads that read it later without
     * locking.
     */
    volatile FleaseCallback statusChangeListener;

    /**
     * Uses a flease service created by the given flease manager.
     */
    public FleaseReplica(
            DeviceAvailability dataDevice,
            String loggingId,
            RpcClient client,
            RequestDispatcher messageHandler,
            DeviceIdCache idCache,
            FleaseManager pooledManager) throws IOException {
        // Runs first so messageSender and statusListener exist before createService receives them.
        this(dataDevice, client, messageHandler, idCache);

        this.manager = pooledManager;
        delegate = pooledManager.createService(
                dataDevice.getDevice(),
                messageSender,
                loggingId,
                SEND_LEARN_MESSAGES.get(),
                noOpListener,
                statusListener
        );
    }

    /**
     * Runs a local flease instance and registers it with the given watchdog registry.
     *
     * @param dataDevice       device context
     * @param rpcClient        for sending messages to other OSDs
     * @param idCache          for deviceId to config helper translation
     */
    public FleaseReplica(
            DeviceAvailability dataDevice,
            String loggingId,
            RpcClient rpcClient,
            RequestDispatcher messageHandler,
            DeviceIdCache idCache,
            WatchdogRegistry watchdogRegistry) throws IOException {
        this(dataDevice, rpcClient, messageHandler, idCache);

        // Built from the same constants createDefaultConfig uses, so both modes share timeouts,
        // retry count and the learn-message flag.
        FleaseConfig fleaseConfig = new FleaseConfig(
                (int) LEASE_TIMEOUT.getInMs(),
                (int) DMAX.getInMs(),
                (int) MESSAGE_TIMEOUT.getInMs(),
                dataDevice.getDevice(),
                dataDevice.getDevice().toString(),
                RETRIES.get(),
                SEND_LEARN_MESSAGES.get(),
                0,
                "D-"
        );

        localFlease = new FleaseThread(
                fleaseConfig,
                loggingId,
                messageSender,
                false,
                noOpListener,
                statusListener);
        // delegate points at the thread object, and start() is what starts it; before the
        // constructor returns, the thread is registered with the watchdog under the device id.
        delegate = localFlease;

        // Register with the watchdog registry
        watchdogRegistry.registerDevice(dataDevice.getDevice().getDeviceId(), localFlease);
    }

    private FleaseReplica(
            DeviceAvailability dataDevice,
            RpcClient rpcClient,
            RequestDispatcher messageHandler,
            DeviceIdCache idCache) {
        this.dataDevice = dataDevice;
        deviceIdCache = idCache;

        messageSender = new FleaseMessageSender(this, dataDevice, rpcClient, messageHandler);
        // The status-processing latency metric is labelled with this device's id; LockedForwarder
        // receives this replica and the timer.
        MetricTimer timer = statusLatency.newTimer(
                "device-id=" + dataDevice.getDevice().getDeviceId());
        statusListener = new LockedForwarder(this, timer);
    }

    @Override
    public String getDeviceName() {
        return delegate.getDeviceName();
    }

    /**
     * Builds a manager with the same timeouts and retry count as a local instance; its result fits
     * the constructor that takes a FleaseManager.
     */
    public static FleaseManager createDefaultConfig() {
        return new FleaseManager(
                (int) LEASE_TIMEOUT.getInMs(),
                (int) DMAX.getInMs(),
                (int) MESSAGE_TIMEOUT.getInMs(),
                RETRIES.get(),
                "D-"
        );
    }

    /**
     * In pooled mode localFlease is null and this does nothing.
     */
    public void start() {
        if (localFlease != null) {
            localFlease.start();
        }
    }

    /**
     * Pooled mode removes this device's service from the shared manager by name; local mode stops
     * the thread.
     */
    public void shutdown() {
        if (localFlease == null) {
            manager.removeService(getDeviceName());
        } else {
            localFlease.shutdown();
        }
    }

    public void setStatusChangeListener(FleaseCallback statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    @Override
    public void sendMessages(ByteString cellId, List messages) {
        delegate.sendMessages(cellId, messages);
    }

    @Override
    public void updateFlag(ByteString cellId, boolean newValue, ResultHandler callback) {
        delegate.updateFlag(cellId, newValue, callback);
    }

    @Override
    public void setEnabled(boolean enabled, ResultHandler callback) {
        delegate.setEnabled(enabled, callback);
    }

    @Override
    public void processMessages(ByteString cellId, List messages) {
        delegate.processMessages(cellId, messages);
    }

    public void handleMessage(STORAGESERVICEFLEASE$FleaseMessageRequest message) {
        // Messages that arrive while the device is unavailable are dropped with no reply and no
        // log entry.
        if (!dataDevice.isAvailable()) {
            return;
        }

        try {
            FleaseMessage fleaseMessage = new FleaseMessage(message.getFleaseMessage());
            // The sender is resolved through the cache, so repeated messages from one device reuse
            // its ConfigHelper while it stays cached.
            fleaseMessage.setSender(
                    deviceIdCache.lookup(message.getSenderDeviceIdBytes()));
            queueTimer(fleaseMessage);

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "received flease msg from: %s",
                        message.getSenderDeviceId());
            }
        } catch (Throwable t) {
            // Any failure, including a message that cannot be decoded, is logged and not rethrown.
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    @Override
    public void removeCell(ByteString cellId) {
        delegate.removeCell(cellId);
    }

    @Override
    public SortedMap getSnapshot() throws InterruptedException {
        return delegate.getSnapshot();
    }

    @Override
    public String getCellInfo(ByteString fileId) {
        return delegate.getCellInfo(fileId);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void releaseLease(ByteString cellId, boolean returnCell, ResultHandler callback) {
        delegate.releaseLease(cellId, returnCell, callback);
    }

    @Override
    public void updateReplicaList(ByteString cellId, List replicas) {
        delegate.updateReplicaList(cellId, replicas);
    }

    /**
     * Also the entry point handleMessage uses for decoded incoming messages.
     */
    @Override
    public void queueTimer(FleaseMessage fleaseMessage) {
        delegate.queueTimer(fleaseMessage);
    }

    @Override
    public Lease lookupCell(ByteString cellId) {
        return delegate.lookupCell(cellId);
    }
}
