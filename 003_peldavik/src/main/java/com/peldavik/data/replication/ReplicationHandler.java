/*
 * Base for the replication RPC handlers. The handle method validates the request, counts it as in
 * flight, starts the optional timer, finds the target device, opens the file and passes everything
 * to execute. After the increment, sendResponse and sendError each send a reply, close the handle,
 * decrement the counter and stop the timer. Exactly one of them has to run per request, or the
 * counter stays raised.
 */
package com.peldavik.data.replication;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Map;

import lombok.SneakyThrows;

abstract class ReplicationHandler<T extends Message> {
    /**
     * Static and shared by all handlers; each subclass passes its own labelled counter from it as
     * the limiter.
     */
    protected static final Metric2 inFlightMetric = new Metric2("/data/replication_operations_in_flight", Metrics$MetricDescription$Unit.NO_UNIT,
                                                                "number of replication operations qualified by type currently in flight");

    /**
     * Maps device ids (Long keys) to StorageDevice; only findDevice reads it.
     */
    private final Map devices;
    private final Counter2 limiter;

    protected ReplicationHandler(Map devices, Counter2 limiter) {
        this.devices = devices;
        this.limiter = limiter;
    }

    protected abstract boolean validateRequest(T request, ReusableBuffer data);

    /** Subclasses override this or createTimer; null means the operation is not timed. */
    protected LatencyTimer getLatencyMetric() {
        return createTimer();
    }

    /**
     * Default when neither hook is overridden: no timer, and the reply methods then skip stopping
     * one.
     */
    protected LatencyTimer createTimer() {
        return null;
    }

    /** Subclasses override this or processRequest, the typed form of the same step. */
    protected void execute(T request, ReusableBuffer data, RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice,
                                    LatencyTimer timer, OperationContext operationContext) {
        processRequest(request, data, rpcCall, fileHandle, storageDevice, timer, operationContext);
    }

    /**
     * Fallback when a subclass overrides neither execute nor processRequest: the request is
     * answered with NOT_IMPLEMENTED, which also releases the counter and the handle.
     */
    protected void processRequest(T request, ReusableBuffer data, RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice,
                                    LatencyTimer timer, OperationContext operationContext) {
        sendError(rpcCall, RpcChecks.getErrorResponse(RPC$ErrorType.NOT_IMPLEMENTED, "operation not supported"), fileHandle, timer);
    }

    /**
     * SneakyThrows lets the checked InvalidProtocolBufferException leave the method without a
     * throws clause.
     */
    @SneakyThrows
    public void handle(Message request, ReusableBuffer data, long targetDeviceId, ByteString fileId, FILEDATAMODEL$OnDiskFormat onDiskFormat,
                       FILEDATAMODEL$ReplicaSet replicaSet, RpcCall rpcCall, OperationContext operationContext) {
        ExecutionContext.traceCurrent("StorageServiceRepl:start");

        // Validation runs before the try block and before the counter is raised. A bad request
        // therefore throws to the caller with no reply, no decrement and no open file.
        if (!validateRequest((T) request, data)) {
            throw new InvalidProtocolBufferException("Mandatory arguments not set.");
        }

        // Both start null so the catch blocks can pass whatever was obtained before the failure.
        FileHandle fileHandle = null;
        LatencyTimer timer = null;
        try {
            limiter.increment();
            timer = getLatencyMetric();

            // If the device is unknown or unavailable, no file is opened and sendError gets a null
            // handle.
            StorageDevice deviceContext = findDevice(targetDeviceId);
            fileHandle = deviceContext.getRequestHandler().openFile(fileId, onDiskFormat, replicaSet, operationContext);

            execute((T) request, data, rpcCall, fileHandle, deviceContext, timer, operationContext);
        } catch (ErrorResponseException e) {
            sendError(rpcCall, e.getErrorResponse(), fileHandle, timer);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
            sendError(rpcCall, RpcChecks.toErrorResponse(t), fileHandle, timer);
        }
    }

    protected void sendResponse(RpcCall rpcCall, Message response, ReusableBuffer data, FileHandle fileHandle, LatencyTimer timer) {
        ExecutionContext.traceCurrent("StorageServiceRepl:done");
        try {
            // The data buffer, when present, is sent as a one-element list; null sends the
            // response without attachments.
            rpcCall.sendResponse(response, data != null ? Lists.newArrayList(data) : null);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, null, t);
            // ignore
        }

        if (fileHandle != null) {
            fileHandle.close();
        }
        limiter.decrement();
        if (timer != null) {
            timer.stop();
        }
    }

    protected void sendError(RpcCall rpcCall, RPC$RPCHeader$ErrorResponse errorResponse, FileHandle fileHandle, LatencyTimer timer) {
        ExecutionContext.traceCurrent("StorageServiceRepl:failed");
        try {
            rpcCall.sendErrorResponse(errorResponse);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, null, t);
            // ignore
        }

        if (fileHandle != null) {
            fileHandle.close();
        }
        limiter.decrement();
        if (timer != null) {
            timer.stop();
        }
    }

    private StorageDevice findDevice(long targetDeviceId) throws ErrorResponseException {
        // A device id of 0 or below fails here, before any lookup.
        RpcChecks.checkArgument(targetDeviceId > 0, "Invalid request with missing/empty device id.");

        StorageDevice device = (StorageDevice) devices.get(targetDeviceId);
        if (device == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "request for unknown storage device %d", targetDeviceId);
            }
            throw new ErrorResponseException(RPC$ErrorType.UNKNOWN_RPC_TARGET, "Requested device " + targetDeviceId + " not registered with this service.");
        }

        // A registered device can still refuse work: its unavailable error, when set, becomes the
        // reply.
        RPC$RPCHeader$ErrorResponse e = device.getUnavailableError();
        if (e != null) {
            throw new ErrorResponseException(e);
        }
        return device;
    }
}
