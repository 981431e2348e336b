/*
 * Runs the streaming phase of a mirror subscription and its recovery. startStreaming resolves the
 * target device, sends a StreamDatabaseChanges request and has each reply handled by onResponse on
 * the shared scheduler. A reply carrying an LSN is passed to the subscription and sets the
 * connected gauge to 1.0. An RPC error sets the gauge to 0.0 and resets a started stream to
 * INITIAL; handleError then decides between terminating and retry. Retry restarts the subscription
 * and schedules pull mode again after an exponential backoff. The PullModeManager is built here
 * with this manager as its owner and uses the same scheduler.
 */
package com.peldavik.mirror.subscription;

import com.peldavik.constants.TimeConstant;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.DBREPLICATIONServiceClient;
import com.peldavik.proto.DBREPLICATION$StreamDatabaseChangesRequest;
import com.peldavik.proto.DBREPLICATION$StreamDatabaseChangesResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the mirror subscriptions of this service: pull mode through its PullModeManager, then the
 * change stream from the source device.
 */
public class SubscriptionManager {

    /** 1.0 while a subscription streams from its source, by volume. */
    static final Gauge connectedMetric = new Gauge("/metadata/mirror/connected",
            Metrics$MetricDescription$Unit.NO_UNIT, "Whether a mirror subscription streams changes from its source.");

    /**
     * The backoff's starting delay; computeBackoff doubles it for each earlier retry.
     */
    private static final TimeConstant backoffBase =
            new TimeConstant("mirror.subscription.retryBackoffBase", 1000L, TimeUnit.MILLISECONDS);
    /**
     * The ceiling computeBackoff clamps every delay to, however many retries have failed.
     */
    private static final TimeConstant backoffMaximum =
            new TimeConstant("mirror.subscription.retryBackoffMax", 60000L, TimeUnit.MILLISECONDS);

    private final ScheduledExecutorService scheduler;
    private final PullModeManager pullManager;

    public SubscriptionManager(LocalRequestScheduler taskQueue, ScheduledExecutorService scheduler,
                               ReplicaRequestFactory streamFactory, DeviceId domain) {
        this.scheduler = scheduler;
        this.pullManager = new PullModeManager(this, taskQueue, scheduler, streamFactory, domain);
    }

    public PullModeManager getPullManager() {
        return pullManager;
    }

    /** Doubles from the base with each retry (0 gives the base), capped at the maximum. */
    static long computeBackoff(long retryCount) {
        // With the default 1000 ms base and 60000 ms maximum: retry 0 gives 1000, retry 3 gives
        // 8000, and retry 6 gives 64000, which is clamped to 60000. Capping the shift at 16 keeps
        // the long shift from wrapping on large retry counts, since Java uses only the low six
        // bits of a shift distance.
        return Math.min(backoffBase.getInMs() << Math.min(retryCount, 16), backoffMaximum.getInMs());
    }

    /** Subscribes to the change stream of the subscription's source, from the target device. */
    void startStreaming(MirrorSubscription subscription) {
        // If the target device cannot be resolved, no request is sent and the subscription goes
        // straight to the retry path.
        long deviceId;
        try {
            deviceId = subscription.getTargetDeviceId();
        } catch (ErrorResponseException e) {
            retry(subscription, e.getErrorResponse());
            return;
        }
        DBREPLICATION$StreamDatabaseChangesRequest request = DBREPLICATION$StreamDatabaseChangesRequest.newBuilder()
                .setStreamId(subscription.getStreamId())
                .setDatabaseName(subscription.getSourceId())
                .setTargetDevice(Long.toString(deviceId))
                .build();
        // The reply callback runs on the scheduler, so onResponse runs on the same executor that
        // retries and pull tasks use.
        RpcControl control = new RpcControl(DBREPLICATION$StreamDatabaseChangesResponse.getDefaultInstance());
        control.setExecutorListener(scheduler, c -> onResponse(subscription, c));
        // The subscription is acquired before the request goes out. The error path in onResponse
        // releases it only when isStreamStarted is true.
        subscription.acquire();
        new DBREPLICATIONServiceClient(subscription.getChannel(deviceId)).streamDatabaseChanges(request, control);
    }

    private void onResponse(MirrorSubscription subscription, RpcControl control) {
        // Replies that arrive after termination are dropped, so a terminated subscription is
        // neither updated nor retried.
        if (subscription.isTerminated()) {
            return;
        }
        try {
            DBREPLICATION$StreamDatabaseChangesResponse response =
                    (DBREPLICATION$StreamDatabaseChangesResponse) control.get();
            // A reply without an LSN changes neither the subscription nor the gauge.
            if (response.hasLsn()) {
                subscription.onStreamEntry(new LogSequenceNumber(response.getLsn()));
                connectedMetric.set(subscription.getMetricQualifier(), 1.0);
            }
        } catch (Exception ex) {
            // get() throws the reply's error unchecked
            if (!(ex instanceof PBRPCException)) {
                // Only RPC failures are handled here; any other exception propagates out of the
                // callback on the scheduler thread.
                throw ex;
            }
            PBRPCException e = (PBRPCException) ex;
            connectedMetric.set(subscription.getMetricQualifier(), 0.0);
            // Only a stream that had started is released and put back to INITIAL before the error
            // is judged.
            if (subscription.isStreamStarted()) {
                subscription.release();
                subscription.setState(SubscriptionState.INITIAL);
            }
            // handleError is called with true; a true result means the error is retryable, and
            // false ends the subscription for good.
            if (subscription.handleError(e.getErrorResponse(), true)) {
                retry(subscription, e.getErrorResponse());
            } else {
                subscription.terminate();
            }
        }
    }

    /** Starts over with pull mode after the backoff. */
    private void retry(MirrorSubscription subscription, RPC$RPCHeader$ErrorResponse error) {
        // Each retry draws the next count from the subscription, so successive failures wait 1 s,
        // 2 s, 4 s and so on up to the cap.
        long backoff = computeBackoff(subscription.nextRetryCount());
        Logging.logMessage(Logging.LEVEL_INFO, this, "Stream of subscription %s failed (%s), pulling again in %d ms",
                           subscription.getStreamId(), error.getErrorMessage(), backoff);
        // The subscription is restarted before the pull task is scheduled, so the task finds it in
        // its restarted state.
        subscription.restart(false);
        scheduler.schedule(new PullRetryTask(pullManager, subscription), backoff, TimeUnit.MILLISECONDS);
    }
}
