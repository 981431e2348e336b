/*
 * Subscribes to the registry's stream of connection test jobs and runs each newly seen job on one
 * worker thread. A job waits for its cluster-time start, sends back-to-back ping calls of the
 * given size to the job's target for jobDuration, builds a latency histogram and reports the
 * result. The registry client retries infinitely, while each job's channel is created with retry
 * behavior NEVER. Stream callbacks run on streamExecutor and measurements on jobExecutor.
 */
package com.peldavik.common.identity;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult$Builder;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult$HistogramBucket;
import com.peldavik.proto.NETWORKTESTMGMT$ReportConnectionTestJobResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsResponse;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NETWORKTESTPINGServiceConstants;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChannel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This service's part in the registry's network tests: follows the stream of connection test
 * jobs the registry hands this service, runs each against the ping endpoint (NETWORKTESTPING) of
 * the job's RPC target and reports the result to the registry.
 *
 * <p>A job starts at its measure start time (cluster time) and sends calls one after the other
 * for {@link #jobDuration}, each carrying send_data_size bytes. The endpoint has no procedures, so
 * each call is answered with INVALID_PROC_ID: that answer completes the round trip that is
 * measured. Any other error ends the job with that error as result.
 */
public class ServiceIdentityClient extends StreamSubscription<NETWORKTESTMGMT$StreamConnectionTestJobsRequest,
        NETWORKTESTMGMT$StreamConnectionTestJobsResponse> {

    static final TimeConstant jobDuration = new TimeConstant("networkTest.jobDuration", 2, TimeUnit.SECONDS);

    private static final int PING_PROC_ID = 1;
    /** Histogram bucket bounds: 64 µs, doubling up to about 8 s. */
    private static final int BUCKETS = 18;

    private final ChannelFactory channelFactory;
    private final String serviceUuid;
    private final NETWORKTESTMGMTServiceClient registry;
    private final ScheduledExecutorService streamExecutor;
    private final ExecutorService jobExecutor;
    /**
     * Test ids already scheduled; never cleared, so an id runs at most once during this client's
     * lifetime.
     */
    private final Set<String> seenJobs = Collections.synchronizedSet(new HashSet<>());

    public ServiceIdentityClient(ChannelFactory channelFactory, String serviceUuid) {
        this(channelFactory, serviceUuid, Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("nettest-stream-%d").build()));
    }

    /**
     * Takes the executor as a parameter so the same instance reaches both super() and the field
     * that shutdown() stops; the public constructor cannot hold it in a local before calling this.
     */
    private ServiceIdentityClient(ChannelFactory channelFactory, String serviceUuid,
            ScheduledExecutorService streamExecutor) {
        super("networktest", serviceUuid, NETWORKTESTMGMT$StreamConnectionTestJobsResponse.getDefaultInstance(),
                streamExecutor);
        this.channelFactory = channelFactory;
        this.serviceUuid = serviceUuid;
        this.streamExecutor = streamExecutor;
        this.registry = new NETWORKTESTMGMTServiceClient(
                channelFactory.createChannel(ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions$RetryBehavior.INFINITELY));
        // A single thread runs jobs one after another, so two jobs of this service never measure
        // at the same time.
        this.jobExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("nettest-job-%d").build());
    }

    public void start() {
        startStream(NETWORKTESTMGMT$StreamConnectionTestJobsRequest.newBuilder().setServiceUuid(serviceUuid).build());
    }

    /**
     * The stream is stopped first so no new jobs are queued; shutdownNow interrupts a running job,
     * which ends as "interrupted" if it is still waiting for its start time.
     */
    public void shutdown() {
        stop();
        jobExecutor.shutdownNow();
        streamExecutor.shutdownNow();
    }

    @Override
    protected void sendRequest(NETWORKTESTMGMT$StreamConnectionTestJobsRequest request, RpcControl control) {
        registry.streamConnectionTestJobs(request, control);
    }

    @Override
    protected void applyResponse(NETWORKTESTMGMT$StreamConnectionTestJobsResponse response, boolean initial) {
        for (NETWORKTESTMGMT$ConnectionTestJob job : response.getConnectionTestJobList()) {
            // A resubscription hands out the jobs again; each runs once.
            if (seenJobs.add(job.getTestId())) {
                jobExecutor.execute(() -> runAndReport(job));
            }
        }
    }

    @Override
    protected String describe() {
        return "registry";
    }

    /**
     * Runs on jobExecutor; a report that throws is logged and the result dropped, so one failed
     * report does not stop later jobs.
     */
    private void runAndReport(NETWORKTESTMGMT$ConnectionTestJob job) {
        NETWORKTESTMGMT$ConnectionTestJobResult result = runJob(job);
        try {
            registry.reportConnectionTestJobResult(NETWORKTESTMGMT$ReportConnectionTestJobResultRequest.newBuilder()
                    .setServiceUuid(serviceUuid).setResult(result).build());
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not report network test result %s: %s", job.getTestId(), e);
        }
    }

    NETWORKTESTMGMT$ConnectionTestJobResult runJob(NETWORKTESTMGMT$ConnectionTestJob job) {
        NETWORKTESTMGMT$ConnectionTestJobResult$Builder result = NETWORKTESTMGMT$ConnectionTestJobResult.newBuilder()
                .setTestId(job.getTestId());
        // Compared with synced cluster time; a start already past gives wait <= 0 and the job
        // starts at once.
        long wait = job.getMeasureStartTimeGlobalMs() - TimeSync.getSyncedTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the interruption without measuring.
                Thread.currentThread().interrupt();
                return result.setTestResult("interrupted").build();
            }
        }
        RpcChannel channel = channelFactory.createChannel(Collections.singletonList(job.getRpcTarget()),
                RetryOptions$RetryBehavior.NEVER);
        // A negative size counts as 0, and size 0 sends no data buffer.
        int size = (int) Math.max(0, job.getSendDataSize());
        long[] counts = new long[BUCKETS];
        long maxMicros = 0;
        long bytesSent = 0;
        String outcome = "OK";
        long start = System.nanoTime();
        // With the default 2 s, end is start + 2,000,000,000 ns; the last call may finish after
        // end.
        long end = start + TimeUnit.MILLISECONDS.toNanos(jobDuration.getInMs());
        while (System.nanoTime() < end) {
            RpcControl control = new RpcControl(NETWORKTESTMGMT$StreamConnectionTestJobsResponse.getDefaultInstance());
            long sent = System.nanoTime();
            channel.sendRequest(NETWORKTESTPINGServiceConstants.INTERFACE_ID, PING_PROC_ID,
                    NETWORKTESTMGMT$StreamConnectionTestJobsRequest.getDefaultInstance(),
                    size == 0 ? null : Collections.<ReusableBuffer>singletonList(BufferPool.allocate(size)),
                    control, null, 0);
            try {
                // Waits for the reply; calls are strictly sequential, so each latency is one full
                // round trip.
                control.get();
            } catch (RuntimeException e) {
                outcome = e.toString();
                break;
            } catch (Exception e) {
                // Only a PBRPCException of type INVALID_PROC_ID counts as a completed round trip;
                // any other checked or unchecked failure becomes the result text and ends the
                // loop.
                if (!(e instanceof PBRPCException) || ((PBRPCException) e).getErrorType() != RPC$ErrorType.INVALID_PROC_ID) {
                    outcome = e.toString();
                    break;
                }
            }
            // Latency of this call, counted only after a successful answer, as are the bytes
            // below.
            long micros = (System.nanoTime() - sent) / 1000;
            maxMicros = Math.max(maxMicros, micros);
            // The bucket index is the bit length of micros / 64, capped at 17: 40 µs gives 0
            // (bound 64), 100 µs gives 1 (bound 128), 128 µs gives 2 (bound 256); anything from 64
            // << 16 µs (about 4.2 s) up lands in bucket 17.
            counts[Math.min(BUCKETS - 1, Math.max(0, 64 - Long.numberOfLeadingZeros(micros >> 6)))]++;
            bytesSent += size;
        }
        // The duration is measured elapsed time in ms, including a loop ended early by an error.
        result.setTestResult(outcome).setTestDurationMillis((System.nanoTime() - start) / 1000000)
                .setBytesSent(bytesSent).setMaxLatencyMicros(maxMicros);
        // Only non-empty buckets are sent, each with upper bound 64 << i µs.
        for (int i = 0; i < BUCKETS; i++) {
            if (counts[i] > 0) {
                result.addHistogramBucket(NETWORKTESTMGMT$ConnectionTestJobResult$HistogramBucket.newBuilder()
                        .setUpperBoundMicros(64L << i).setCount(counts[i]));
            }
        }
        return result.build();
    }
}
