/*
 * Common base for operations addressed to a storage device. It passes the DeviceInfo and the
 * object or chunk id to LimitedRequest with no endpoint target. It also replaces the retry options
 * for every subclass with one shared instance that retries infinitely on the reduced error set.
 */
package com.peldavik.d.storageops;

import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.EnumSet;
import java.util.Set;

/**
 * Abstract class for storage operations.
 *
 * this class fixes the default RPC retry behavior for operations on a storage device.
 */
abstract class BaseStorageOperation extends LimitedRequest {
    /**
     * The set of retryable error types: the default ones without device I/O errors and full devices.
     */
    protected static final Set<RPC$ErrorType> retryableErrors =
            Sets.difference(defaultRetryableErrors,
                    EnumSet.of(RPC$ErrorType.DEVICE_IO_ERROR, RPC$ErrorType.DEVICE_FULL));

    /**
     * Built in the static block below, which reads retryableErrors. That field must stay declared
     * above the block, or it is still null when the block runs.
     */
    private final static RetryOptions defaultRetryOptions;

    static {
        // These checks confirm that the removed types are retried by default and are not listed as
        // non-retryable, so subtracting them really changes behavior. They run only with
        // assertions enabled.
        assert defaultRetryableErrors.contains(RPC$ErrorType.DEVICE_IO_ERROR);
        assert !nonRetryableErrors.contains(RPC$ErrorType.DEVICE_IO_ERROR);

        assert defaultRetryableErrors.contains(RPC$ErrorType.DEVICE_FULL);
        assert !nonRetryableErrors.contains(RPC$ErrorType.DEVICE_FULL);

        defaultRetryOptions = new RetryOptions(retryableErrors, null, null,
                RetryOptions$RetryBehavior.INFINITELY);
    }

    BaseStorageOperation(
            String serviceId, long id, int maxAttempts,
            DeviceInfo deviceInfo,
            String objectOrChunkId,
            TaskExecutor executor, RpcCallback callback, Message responseMessage,
            LocalRegistry localRegistry, Operation options) {
        super(serviceId, id, maxAttempts, null, deviceInfo, objectOrChunkId, executor, callback,
                responseMessage, localRegistry, options);
    }

    @Override
    protected RetryOptions retryOptions() {
        return defaultRetryOptions;
    }
}
