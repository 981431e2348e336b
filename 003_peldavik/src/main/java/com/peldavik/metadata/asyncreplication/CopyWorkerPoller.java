/*
 * Polls copy workers for jobs whose copy ids carry one prefix and passes their results to two
 * listeners. The constructor schedules a PollTask with a fixed delay; each round holds roundLock
 * and runs scanRunningJobs until initialScanDone is set, then pollCopyStatus on every later round.
 * The scan asks each available registry device for all jobs with the prefix and reports them to
 * jobListener. Status polling asks each location known to routing about the jobs dispatched there
 * and reports every result to resultListener. shutdown sets stopped and cancels later rounds, and
 * awaitTermination waits out a round that still holds the lock.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyEntry;
import com.peldavik.proto.COPYWORKER$CopyResult;
import com.peldavik.proto.COPYWORKER$GetAllCopyJobsRequest;
import com.peldavik.proto.COPYWORKER$GetAllCopyJobsResponse;
import com.peldavik.proto.COPYWORKER$GetCopyStatusRequest;
import com.peldavik.proto.COPYWORKER$GetCopyStatusRequest$Builder;
import com.peldavik.proto.COPYWORKER$GetCopyStatusResponse;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Poller for active copyWorker jobs inside a pre-determined set of prefixed copyIds.
 * Keeps track of the {@link DispatchedCopyTasks} instance managing the corresponding jobs.
 */
public class CopyWorkerPoller {
    private static final Metric pollRoundsMetric = new Metric("/copyworker_polling/rounds",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "The number of performed polling rounds per prefix, if not terminated.");

    /**
     * Used as both the first delay and the gap between the end of one round and the start of the
     * next, so rounds never overlap.
     */
    public final static TimeConstant pollPeriod = new TimeConstant("asyncCopyDispatcher.copyworkerPollPeriod", 500, TimeUnit.MILLISECONDS);

    /**
     * Read by PollTask outside any other lock to choose between scanning and status polling, hence
     * volatile.
     */
    volatile boolean initialScanDone;
    private volatile boolean stopped;
    /**
     * Stays at 1, the value set in the constructor, until collectActiveNodes first runs.
     */
    private volatile long lastActiveNodeCount;

    private final DeviceRegistry jobRegistry;
    private final ScheduledExecutorService scheduler;
    private final ScheduledFuture pollFuture;
    private final CopyWorkerClientFactory clientFactory;
    private final DispatchedCopyTasks routing;
    private final CopyJobResultListener resultListener;
    private final CopyIdResultListener jobListener;
    private final String copyIdPrefix;
    final Counter2 roundTracker;
    /** Held by each poll round (PollTask). */
    final Object roundLock = new Object();

    public CopyWorkerPoller(DeviceRegistry jobRegistry, ScheduledExecutorService scheduler,
            CopyWorkerClientFactory clientFactory, DispatchedCopyTasks routing,
            CopyJobResultListener resultListener, CopyIdResultListener jobListener, String copyIdPrefix, boolean needsInitialScan) {
        this.jobRegistry = jobRegistry;
        this.scheduler = scheduler;
        this.clientFactory = clientFactory;
        this.routing = routing;
        this.resultListener = resultListener;
        this.jobListener = jobListener;
        this.copyIdPrefix = copyIdPrefix;

        // When no scan is needed, the first round goes straight to status polling.
        this.initialScanDone = !needsInitialScan;
        this.roundTracker = pollRoundsMetric.forLabel(copyIdPrefix);
        this.lastActiveNodeCount = 1;
        // The poller is passed as both owner and poller, so the task locks and polls the same
        // instance.
        this.pollFuture = scheduler.scheduleWithFixedDelay(new PollTask(this, this),
                pollPeriod.getInMs(),
                pollPeriod.getInMs(), TimeUnit.MILLISECONDS);
    }

    /** Waits for a poll round that is still running after shutdown to end. */
    public void awaitTermination() {
        // Taking the lock blocks until a round in progress releases it.
        synchronized (roundLock) {
            // a running round has ended once the lock is free; later rounds were cancelled
        }
    }

    public void shutdown() {
        // Set before the cancel so a round already running sees it and stops between endpoints;
        // cancel(false) does not interrupt that round.
        stopped = true;
        pollFuture.cancel(false);

        pollRoundsMetric.removeLabel(copyIdPrefix);
    }

    void scanRunningJobs() {
        long runningCount = 0;

        List<ServiceUuid> activeNodes = collectActiveNodes();
        for (ServiceUuid ep : activeNodes) {
            if (ep.toString().isEmpty()) continue;
            COPYWORKERServiceClient copyWorkerClient = clientFactory.createClient(ep);
            COPYWORKER$GetAllCopyJobsRequest request = COPYWORKER$GetAllCopyJobsRequest.newBuilder().setCopyIdPrefix(copyIdPrefix).build();
            COPYWORKER$GetAllCopyJobsResponse response = null;
            try {
                // Only an IOException is logged, and then this node is skipped. Any other
                // exception ends the round with initialScanDone still false, so the next round
                // scans again.
                response = copyWorkerClient.getAllCopyJobs(request);
            } catch (Exception caught) {
                // the callee throws its IOException unchecked
                if (!(caught instanceof IOException)) {
                    throw caught;
                }
                IOException e = (IOException) caught;
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Unable to get all jobs prefixed \"%s\" from copyworker on %s, reason: \"%s\"",
                        copyIdPrefix, ep.toString(), e.toString());
            }
            // After shutdown, entries from a node that answered are no longer reported.
            if (response == null || stopped) continue;

            for (COPYWORKER$CopyEntry entry : response.getEntryList()) {
                COPYWORKER$CopyResult copyResult = entry.getCopyResult();
                // Each entry is reported with the endpoint that returned it; runningCount adds up
                // entries over all nodes for the log line.
                jobListener.onCopyResult(entry.getCopyId(), copyResult, ep);
                runningCount++;
            }
        }

        if (runningCount > 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Found %d running jobs with copyId prefix \"%s\" on job polling startup",
                    runningCount, copyIdPrefix);
        }
        // Set even when some nodes failed, so jobs on those nodes are not scanned again.
        initialScanDone = true;
    }

    /**
     * query copy status of all dispatched jobs on their copyworker nodes
     */
    void pollCopyStatus() {
        for (ServiceUuid ep : routing.getLocations()) {
            // Checked before each location, so a shutdown during a round ends it at the next
            // endpoint.
            if (stopped) return;
            if (ep == null || ep.toString().isEmpty()) continue;

            COPYWORKER$GetCopyStatusRequest$Builder request = COPYWORKER$GetCopyStatusRequest.newBuilder();
            List<CopyJob> copyJobsAtThisLocation = routing.getTasksAtLocation(ep);
            // Every index is set, so the results are matched to the jobs in list order.
            BitSet copyIdsToRequest = new BitSet(copyJobsAtThisLocation.size());
            for (int i = 0; i < copyJobsAtThisLocation.size(); i++) {
                CopyJob copyJob = copyJobsAtThisLocation.get(i);
                request.addCopyId(copyJob.copyId);
                copyIdsToRequest.set(i);
            }
            // Locations with no dispatched jobs cost no RPC.
            if (request.getCopyIdCount() <= 0) continue;

            COPYWORKERServiceClient copyWorkerClient = clientFactory.createClient(ep);
            COPYWORKER$GetCopyStatusResponse response = null;
            try {
                response = copyWorkerClient.getCopyStatus(request.build());
            } catch (Exception caught) {
                // the callee throws its IOException unchecked
                if (!(caught instanceof IOException)) {
                    throw caught;
                }
                IOException e = (IOException) caught;
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Unable to get CopyStatus from copyworker on %s for %d copy ids, reason: \"%s\"",
                        ep.toString(), request.getCopyIdCount(), e.toString());
                // The jobs at this location are simply asked about again in the next round.
                continue;
            }
            if (stopped) return;
            // The results are matched by position, so a count mismatch delivers nothing for this
            // location rather than pairing results with the wrong jobs.
            if (null == response || response.getCopyResultCount() != request.getCopyIdCount()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Unable to get CopyStatus from copyworker on %s for %d copy ids, received incomplete answer (%d entries)",
                        ep.toString(), request.getCopyIdCount(), response != null ? response.getCopyResultCount() : 0);
                continue;
            }

            // n walks the response in step with the set indices. For example, three jobs give
            // results 0, 1 and 2 for jobs 0, 1 and 2.
            int n = 0;
            for (int i = 0; i < copyJobsAtThisLocation.size(); i++) {
                if (!copyIdsToRequest.get(i)) continue;
                COPYWORKER$CopyResult copyResult = response.getCopyResult(n++);
                resultListener.onCopyJobResult(copyJobsAtThisLocation.get(i), copyResult, ep);
            }
        }
    }

    public List collectActiveNodes() {
        Collection<DeviceInfo> devices = jobRegistry.getDevices();
        Set<ServiceUuid> activeDevices = Sets.newHashSet();

        for (DeviceInfo device : devices) {
            ServiceUuid endpoint = device.getEndpoint();
            // Devices with an empty endpoint or that are unavailable are left out.
            if (endpoint.toString().isEmpty() || !device.isAvailable()) continue;

            activeDevices.add(endpoint);
        }

        // This is the count of distinct endpoints after the filter, which is 0 when no device
        // qualifies.
        this.lastActiveNodeCount = activeDevices.size();

        // The set removes duplicate endpoints, so the order follows hashing, not the registry.
        return Lists.newLinkedList(activeDevices);
    }

    // for balancing: pick at random from least loaded locations among given list
    ServiceUuid pickNode(List<ServiceUuid> candidateLocations) {
        // An empty or null candidate list yields null, and a single candidate is returned without
        // asking routing about load.
        if (candidateLocations == null || candidateLocations.size() == 0) {
            return null;

        } else if (candidateLocations.size() == 1) {
            return candidateLocations.get(0);
        }

        List<ServiceUuid> leastLoaded = routing.leastLoadedLocations(candidateLocations);
        // The choice is uniform at random among the locations that routing reports as least
        // loaded.
        return leastLoaded.get(ThreadLocalRandom.current().nextInt(leastLoaded.size()));
    }

    public long getActiveNodeCount() {
        return lastActiveNodeCount;
    }

    public boolean isInitialScanDone() {
        return initialScanDone;
    }
}
