package com.peldavik.task.throttle;

import com.google.protobuf.Message;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponseListener;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RetryPolicy;
import com.peldavik.task.operation.Operation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * An RPC of a maintenance task that is sent through a {@link RequestLimiter}. The limiter decides
 * when it is sent; errors caused by overload of the target are handed back to the limiter, which
 * queues the request again, at most maxAttempts times. All other outcomes go to the callback.
 * Requests of one limiter are ordered by priority, then by their id, so older requests are
 * admitted first.
 */
public abstract class LimitedRequest implements Describable, Comparable<LimitedRequest>, RpcResponseListener {
    /** The errors an RPC of a maintenance task is retried for by default. */
    protected static final Set<RPC$ErrorType> defaultRetryableErrors = RetryPolicy.defaultRetryableErrors;
    /** Errors never retried: everything the default set leaves out. */
    protected static final Set<RPC$ErrorType> nonRetryableErrors =
            Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.copyOf(defaultRetryableErrors)));
    /** Back-pressure of the target; such a request goes back to its limiter's backlog. */
    private static final Set<RPC$ErrorType> overloadErrors =
            Collections.unmodifiableSet(EnumSet.of(RPC$ErrorType.QUEUE_FULL, RPC$ErrorType.RETRY));
    private static final RetryOptions defaultOptions =
            new RetryOptions(defaultRetryableErrors, null, null, RetryOptions$RetryBehavior.INFINITELY);

    protected final String serviceId;
    private final long id;
    private final int maxAttempts;
    private final MaintenanceEndpoint target;
    protected final DeviceInfo deviceInfo;
    protected final String objectOrChunkId;
    protected final TaskExecutor executor;
    private final RpcCallback callback;
    private final Message responseMessage;
    private final LocalRegistry localRegistry;
    private final Operation operation;
    private RequestLimiter limiter;
    private int attempts;
    private volatile boolean cancelled;

    protected LimitedRequest(String serviceId, long id, int maxAttempts, MaintenanceEndpoint target,
            DeviceInfo deviceInfo, String objectOrChunkId, TaskExecutor executor, RpcCallback callback,
            Message responseMessage, LocalRegistry localRegistry, Operation operation) {
        this.serviceId = serviceId;
        this.id = id;
        this.maxAttempts = maxAttempts;
        this.target = target;
        this.deviceInfo = deviceInfo;
        this.objectOrChunkId = objectOrChunkId;
        this.executor = executor;
        this.callback = callback;
        this.responseMessage = responseMessage;
        this.localRegistry = localRegistry;
        this.operation = operation;
    }

    /** Sends the request with the given control; the response comes back through the control. */
    protected abstract void sendRequest(RpcControl control);

    protected RetryOptions retryOptions() {
        return defaultOptions;
    }

    /** The key of the limiter this request counts against: its volume, device or "registry". */
    public String getTarget() {
        if (target != null) {
            return target.getAddress();
        }
        if (deviceInfo != null) {
            return String.valueOf(deviceInfo.getDeviceRef());
        }
        return "registry";
    }

    void attach(RequestLimiter limiter) {
        this.limiter = limiter;
    }

    /** Only a request with several targets may move on instead of waiting in a backlog. */
    protected boolean canSwitchTarget() {
        return false;
    }

    /** Whether the request moves to another target after this error instead of waiting. */
    protected boolean acceptsError(RPC$ErrorType type) {
        return false;
    }

    /** Cancelled once its task is disabled or its registry closed; then it is never sent. */
    boolean isCancelled() {
        return cancelled || !executor.isEnabled(serviceId);
    }

    void cancel() {
        cancelled = true;
    }

    /** Sends the request; it holds capacity of its limiter until the response arrives. */
    void send() {
        if (isCancelled()) {
            limiter.release(this);
            return;
        }
        attempts++;
        RpcControl control = RpcControl.create(responseMessage);
        control.setRetryOptions(retryOptions());
        control.setExecutorListener(executor, this);
        if (localRegistry != null) {
            localRegistry.add(this);
            if (isCancelled()) {
                limiter.release(this);
                return;
            }
        }
        if (operation != null) {
            operation.onRequestStarted();
        }
        sendRequest(control);
    }

    @Override
    public void onResponse(RpcControl control) {
        if (operation != null) {
            operation.onRequestFinished();
        }
        if (localRegistry != null) {
            localRegistry.remove(this);
        }
        RPC$ErrorType error = errorOf(control);
        if (error != null && overloadErrors.contains(error) && (maxAttempts <= 0 || attempts < maxAttempts)
                && !isCancelled()) {
            limiter.handleError(this, error);
            return;
        }
        limiter.release(this);
        if (operation != null) {
            operation.release();
        }
        if (error != null && localRegistry != null) {
            localRegistry.recordFailure();
        }
        if (!isCancelled()) {
            callback.onResponse(control);
        }
    }

    private static RPC$ErrorType errorOf(RpcControl control) {
        try {
            control.getResponse();
            return null;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return e instanceof PBRPCException ? ((PBRPCException) e).getErrorType() : RPC$ErrorType.IO_ERROR;
        }
    }

    @Override
    public String describe() {
        return getClass().getSimpleName() + " " + objectOrChunkId + " -> " + getTarget()
                + " (task " + serviceId + ", attempt " + attempts + ")";
    }

    /**
     * The rank of the request among the requests waiting for its limiter: higher ranks go first,
     * null stands for 0.
     */
    protected Integer priority() {
        return null;
    }

    private int rank() {
        Integer priority = priority();
        return priority == null ? 0 : priority;
    }

    @Override
    public int compareTo(LimitedRequest o) {
        int byPriority = Integer.compare(o.rank(), rank());
        return byPriority != 0 ? byPriority : Long.compare(id, o.id);
    }

    @Override
    public String toString() {
        return describe();
    }
}
