/*
 * Runs one network connection test at a time across the registered directory, metadata and storage
 * services. startNetworkTest gathers the hosts of those services into hostJobs under that map's
 * lock, builds a NetworkTestRunner over them, publishes it in runningTest and starts it. The
 * runner hands jobs back through sendJob, which publishes each on the stream a service opened with
 * streamConnectionTestJobs under its own UUID. Reported results go to whichever runner runningTest
 * holds, and the RPC and status-page getters read status and results from that same reference.
 * Losing active status closes every stream and cancels the test.
 */
package com.peldavik.registry.service;

import com.peldavik.common.status.QueueStatistics;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.LeaseNotifier;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.NETWORKTESTMGMT$CancelNetworkTestRequest;
import com.peldavik.proto.NETWORKTESTMGMT$CancelNetworkTestResponse;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse$Status;
import com.peldavik.proto.NETWORKTESTMGMT$ReportConnectionTestJobResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT$ReportConnectionTestJobResultResponse;
import com.peldavik.proto.NETWORKTESTMGMT$StartNetworkTestRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StartNetworkTestResponse;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsResponse;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse$Builder;
import com.peldavik.proto.NETWORKTESTMGMTServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.networktest.TestJobSender;
import com.peldavik.registry.networktest.NetworkTestRunner;
import com.peldavik.rpc.RpcCall;
import com.peldavik.statuspage.TestControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of the NetworkTestManagementService. It streams connection test jobs to the registered
 * directory, metadata and storage services and collects the results they report.
 */
public class NetworkTestService extends NETWORKTESTMGMTServiceSkeleton
    implements TestControl, DatabaseListener, TestJobSender {
    private final RegistryDatabase database;
    private final DeviceRegistryService hostRegistry;
    /**
     * Holds the current test, or null when none is scheduled; it is replaced only inside
     * startNetworkTest and cleared by cancellation or by clearFinishedTest.
     */
    private final AtomicReference<NetworkTestRunner> runningTest;
    private final RpcAccessControl accessChecker;
    private final LeaseNotifier streamDispatcher;
    private final LeaseMessageEncoder jobEncoder;
    /**
     * Rebuilt on every start, and its monitor is also the lock that keeps two starts apart; its
     * values become the runner's hosts and its keys, sorted by the TreeMap, feed getHostNames.
     */
    final Map<String, String> hostJobs;


    /**
     * Only services of these types are asked to take part in a test; the set cannot be modified.
     */
    private static final Set<DIRDATAMODEL$NetworkServiceRegistration$ServiceType> testableServiceTypes =
        Collections.unmodifiableSet(EnumSet.of(
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType.DIRECTORY_SERVICE, DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE,
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType.STORAGE_SERVICE));

    public NetworkTestService(RegistryDatabase database,
                              DeviceRegistryService hostRegistry,
                              RpcAccessControl accessChecker,
                              ExecutorService executorService) {
        this.database = database;
        this.hostRegistry = hostRegistry;
        this.runningTest = new AtomicReference<NetworkTestRunner>();

        this.accessChecker = accessChecker;
        this.hostJobs = new TreeMap<>();
        // Subscriptions and published jobs for the "networktest" stream go through this notifier,
        // which is given the shared executor.
        streamDispatcher = new LeaseNotifier(
            "networktest", executorService);
        // Encodes every job message published by sendJob and is also handed to each subscriber in
        // streamConnectionTestJobs.
        jobEncoder = new NetworkTestJobsStream(
            this, NETWORKTESTMGMT$StreamConnectionTestJobsResponse.getDefaultInstance());
    }

    private void cancelRunningTest() {
        // getAndSet clears the reference before cancelling, so two concurrent cancels call cancel
        // on a runner only once, and getStatus already reports NOT_SCHEDULED.
        final NetworkTestRunner current = runningTest.getAndSet(null);
        if (current != null) {
            current.cancel();
        }
    }

    private void clearFinishedTest() {
        final NetworkTestRunner current = runningTest.get();
        if (current == null) {
            return;
        }

        // Only a DONE test is dropped, so a test still in progress makes startNetworkTest fail
        // with INVALID_STATE.
        if (current.getStatus() == NETWORKTESTMGMT$GetNetworkTestResultResponse$Status.DONE) {
            // compareAndSet leaves alone a test that replaced this one after it was read.
            runningTest.compareAndSet(current, null);
        }
    }

    @Override
    public void startNetworkTest(
            final NETWORKTESTMGMT$StartNetworkTestRequest request,
            RpcCall spr) throws ErrorResponseException {

        database.checkReady();
        accessChecker.forCall(spr).checkPermission(
            Permission.NETWORKTEST_MANAGE);

        // Done before taking the lock so that a finished test does not block a new one.
        clearFinishedTest();

        final NetworkTestRunner newTest;
        // Only this method sets a test, under this lock, so the hosts of a running test stay.
        synchronized (hostJobs) {
            if (runningTest.get() != null) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_STATE,
                    "Network test is already running");
            }
            // Clearing stops hosts of the previous test from carrying over into this one.
            this.hostJobs.clear();
            hostRegistry.listServiceDescriptions(
                    testableServiceTypes, null, true)
                .forEach(new ServiceDescriptionConsumer(this));

            newTest = new NetworkTestRunner(hostJobs.values(), this);
            // The runner is published before start so that results reported as soon as its first
            // jobs go out find it in runningTest.
            runningTest.set(newTest);
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting new network test on %d hosts",
                hostJobs.size());
        // Started outside the lock, so jobs are sent without holding hostJobs.
        newTest.start();

        spr.sendResponse(NETWORKTESTMGMT$StartNetworkTestResponse.getDefaultInstance(), null);
    }

    @Override
    public void cancelNetworkTest(
            final NETWORKTESTMGMT$CancelNetworkTestRequest request, RpcCall spr) throws ErrorResponseException {
        database.checkReady();
        accessChecker.forCall(spr).checkPermission(
            Permission.NETWORKTEST_MANAGE);

        // After this a result query reports NOT_SCHEDULED with no results, because the reference
        // is now null.
        cancelRunningTest();
        spr.sendResponse(NETWORKTESTMGMT$CancelNetworkTestResponse.getDefaultInstance(), null);
    }

    @Override
    public void getNetworkTestResult(
            final NETWORKTESTMGMT$GetNetworkTestResultRequest request, RpcCall spr) throws ErrorResponseException {
        database.checkReady();
        accessChecker.forCall(spr).checkPermission(
            Permission.NETWORKTEST_MANAGE);

        final NETWORKTESTMGMT$GetNetworkTestResultResponse$Builder response =
            NETWORKTESTMGMT$GetNetworkTestResultResponse.newBuilder();
        final NETWORKTESTMGMT$GetNetworkTestResultResponse$Status status = getStatus();
        // Only DONE adds results; it falls into the break shared with the other two states. The
        // runner is read again and null-checked because a cancel between getStatus and this read
        // leaves DONE with an empty result list.
        switch (status) {
            case DONE:
                final NetworkTestRunner run = runningTest.get();
                if (run != null) {
                    response.addAllResult(run.getResults());
                }
            // fall-through intended
            case IN_PROGRESS:
            case NOT_SCHEDULED:
                break;

            // Any status the enum gains later ends the call with an IllegalArgumentException, not
            // an error response.
            default:
                throw new IllegalArgumentException(
                    "Unknown network test status: " + status);
        }
        response.setStatus(status);

        spr.sendResponse(response.build(), null);
    }

    @Override
    public synchronized NETWORKTESTMGMT$GetNetworkTestResultResponse$Status getStatus() {
        final NetworkTestRunner current = runningTest.get();
        if (current == null) {
            return NETWORKTESTMGMT$GetNetworkTestResultResponse$Status.NOT_SCHEDULED;
        }

        return current.getStatus();
    }

    @Override
    public void streamConnectionTestJobs(
            NETWORKTESTMGMT$StreamConnectionTestJobsRequest request, RpcCall spr) throws ErrorResponseException {
        database.checkReady();
        // The subscription key and its single topic are both the caller's service UUID, so sendJob
        // with that UUID reaches only this service's stream.
        streamDispatcher.subscribe(
            request.getServiceUuid(),
            Collections.singletonList(request.getServiceUuid()),
            spr, jobEncoder, null);
    }

    @Override
    public void sendJob(String serviceUuid,
                        NETWORKTESTMGMT$ConnectionTestJob connectionTestJob) {
        // Each job is wrapped in its own response carrying exactly one job.
        streamDispatcher.publish(serviceUuid,
            jobEncoder.encode(NETWORKTESTMGMT$StreamConnectionTestJobsResponse.newBuilder()
                .addConnectionTestJob(connectionTestJob)
                .build()));
    }

    @Override
    public void onActiveChanged(boolean active) {
        // Becoming active needs no action; going inactive ends every stream and the test.
        if (!active) {
            streamDispatcher.closeAll();
            cancelRunningTest();
        }
    }

    @Override
    public void reportConnectionTestJobResult(
            NETWORKTESTMGMT$ReportConnectionTestJobResultRequest request, RpcCall spr) {
        // With no test running the report is acknowledged and dropped.
        final NetworkTestRunner run = runningTest.get();
        if (run != null) {
            run.onResultReported(request);
        }
        spr.sendResponse(
            NETWORKTESTMGMT$ReportConnectionTestJobResultResponse.getDefaultInstance(),
            null);
    }

    @Override
    public Multimap<String, NETWORKTESTMGMT$ConnectionTestJob> getHostResults() {
        final NetworkTestRunner run = runningTest.get();
        if (run != null) {
            return run.newSortedResultMap();
        } else {
            // With no test, an empty multimap with sorted keys is returned rather than null.
            return MultimapBuilder.treeKeys().arrayListValues().build();
        }
    }

    @Override
    public Multimap<String, NETWORKTESTMGMT$ConnectionTestJob> getHostErrors() {
        final NetworkTestRunner run = runningTest.get();
        if (run != null) {
            return run.newSortedJobMap();
        } else {
            return MultimapBuilder.treeKeys().arrayListValues().build();
        }
    }

    @Override
    public Collection getResults() {
        final NetworkTestRunner run = runningTest.get();
        if (run != null) {
            return run.getResults();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<String> getHostNames() {
        synchronized (hostJobs) {
            // A copy is taken under the lock so the caller never sees the clear and refill done by
            // startNetworkTest.
            return new ArrayList<>(this.hostJobs.keySet());
        }
    }

    public StreamRegistry getStreamRegistry() {
        return streamDispatcher;
    }

    /** The queue statistics of this stream's subscribers, for the queue status page. */
    public QueueStatistics getQueueStats() {
        return streamDispatcher.getQueueStats();
    }
}
