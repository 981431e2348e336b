/*
 * Runs at most one network test at a time across the directory, metadata and storage services
 * found in the service registry. runningTest holds the current test. A start installs a new test
 * only when that slot is empty, after first dropping a test that is DONE. Cancel and loss of
 * database activity clear the slot, and status and result queries read it. Test jobs go out
 * through a stream manager: services open streams keyed by their UUID, sendJob publishes job
 * messages, and reported results are forwarded to the running test. hostsByName mirrors the hosts
 * of the last successfully started test, and every access to it happens under its own monitor.
 */
package com.peldavik.registry.service;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.common.access.AccessControl;
import com.peldavik.common.access.Permission;
import com.peldavik.common.streaming.DefaultStreamManager;
import com.peldavik.common.streaming.StreamManager;
import com.peldavik.common.streaming.StreamMessageFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.NETWORKTESTMGMT$CancelNetworkTestRequest;
import com.peldavik.proto.NETWORKTESTMGMT$CancelNetworkTestResponse;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse$Builder;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse$Status;
import com.peldavik.proto.NETWORKTESTMGMT$ReportConnectionTestJobResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT$ReportConnectionTestJobResultResponse;
import com.peldavik.proto.NETWORKTESTMGMT$StartNetworkTestRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StartNetworkTestResponse;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsResponse;
import com.peldavik.proto.NETWORKTESTMGMTServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseStateListener;
import com.peldavik.registry.networktest.ConnectionTestJobDispatcher;
import com.peldavik.registry.networktest.NetworkTest;
import com.peldavik.rpc.RpcCall;
import com.peldavik.status.NetworkTestStatusProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkTestService extends NETWORKTESTMGMTServiceSkeleton
    implements NetworkTestStatusProvider, DatabaseStateListener, ConnectionTestJobDispatcher {

    /**
     * Only registrations of these three service types take part in a test.
     */
    private static final Set<DIRDATAMODEL$NetworkServiceRegistration$ServiceType> testServiceTypes =
        Collections.unmodifiableSet(EnumSet.of(
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType.DIRECTORY_SERVICE,
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE,
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType.STORAGE_SERVICE));

    /**
     * A single slot for the current test, where null means none. Claiming it with compareAndSet
     * ensures that only one of several concurrent starts installs its test.
     */
    private final AtomicReference<NetworkTest> runningTest;
    private final Database database;
    private final ServiceRegistry registry;
    private final AccessControl accessControl;
    private final DefaultStreamManager jobStreamer;
    private final StreamMessageFactory jobSender;
    /**
     * Maps host name to registration for the most recently started test, kept sorted by the
     * TreeMap. Every access is synchronized on the map itself.
     */
    final Map<String, DIRDATAMODEL$NetworkServiceRegistration> hostsByName;

    public NetworkTestService(Database database, ServiceRegistry registry,
        AccessControl accessControl,  ExecutorService executorService) {
        this.database = database;
        this.registry = registry;
        this.runningTest = new AtomicReference<>();
        this.accessControl = accessControl;
        this.hostsByName = new TreeMap<>();
        this.jobStreamer = new DefaultStreamManager("networktest", executorService);
        this.jobSender = new ConnectionTestJobStream(
                this, NETWORKTESTMGMT$StreamConnectionTestJobsResponse.getDefaultInstance());
    }

    private void cancelRunningTest() {
        // getAndSet ensures that, among concurrent callers, only one receives the test and cancels
        // it.
        NetworkTest current = runningTest.getAndSet(null);
        if (current != null) {
            current.cancel();
        }
    }

    private void clearFinishedTest() {
        NetworkTest current = runningTest.get();
        // Only a DONE test is removed, so a test still in progress keeps the slot and a new start
        // is refused with INVALID_STATE. compareAndSet avoids clearing a test that another thread
        // installed in the meantime.
        if (current != null &&
            current.getStatus() == NETWORKTESTMGMT$GetNetworkTestResultResponse$Status.DONE) {
            runningTest.compareAndSet(current, null);
        }
    }

    /** Runs a network test. */
    @Override
    public void startNetworkTest(NETWORKTESTMGMT$StartNetworkTestRequest request, RpcCall call)
        throws ErrorResponseException {
        database.checkActive();
        accessControl.getAuthorizer(call).checkPermission(Permission.NETWORKTEST_MANAGE);

        clearFinishedTest();
        // Keyed by host name, so when two registrations share a host name, the later one replaces
        // the earlier and that host is tested once.
        Map<String, DIRDATAMODEL$NetworkServiceRegistration> newHosts = new TreeMap<>();
        registry.getServices(testServiceTypes, null, true).forEach(
            (serviceReg) -> newHosts.put(serviceReg.getHostName(), serviceReg));

        // The test is built before the slot is claimed; if the claim fails, it is discarded
        // without ever being started.
        NetworkTest newTest = new NetworkTest(newHosts.values(), this);

        // The hosts are replaced only after a successful claim, so a refused start leaves the
        // previous test's host list in place for getHostNames.
        synchronized (hostsByName) {
            if (!runningTest.compareAndSet(null, newTest)) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_STATE, "Network test is already running");
            }
            hostsByName.clear();
            hostsByName.putAll(newHosts);
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting new network test on %d hosts",
            newHosts.size());
        // Started only after the slot is claimed and hostsByName is updated.
        newTest.start();
        call.sendResponse(NETWORKTESTMGMT$StartNetworkTestResponse.getDefaultInstance(), null);
    }

    @Override
    public void cancelNetworkTest(NETWORKTESTMGMT$CancelNetworkTestRequest request, RpcCall call) {
        database.checkActive();
        accessControl.getAuthorizer(call).checkPermission(Permission.NETWORKTEST_MANAGE);

        // With no test running this does nothing, and the empty response is still sent.
        cancelRunningTest();
        call.sendResponse(NETWORKTESTMGMT$CancelNetworkTestResponse.getDefaultInstance(), null);
    }

    /** Returns most recent network test result. */
    @Override
    public void getNetworkTestResult(NETWORKTESTMGMT$GetNetworkTestResultRequest request, RpcCall call) {
        database.checkActive();
        accessControl.getAuthorizer(call).checkPermission(Permission.NETWORKTEST_MANAGE);

        NETWORKTESTMGMT$GetNetworkTestResultResponse$Builder builder =
            NETWORKTESTMGMT$GetNetworkTestResultResponse.newBuilder();

        // Results are attached only for DONE. The slot is read again below, and if it was cleared
        // in between, the response carries DONE without results.
        NETWORKTESTMGMT$GetNetworkTestResultResponse$Status status = getStatus();
        switch (status) {
            case NOT_SCHEDULED:
            case IN_PROGRESS:
                break;
            case DONE:
                NetworkTest running = runningTest.get();
                if (running != null) {
                    builder.addAllResult(running.getResults());
                }
                break;
            default:
                // Any status value other than the three handled above fails the call.
                throw new IllegalArgumentException("Unknown network test status: " + status);
        }
        builder.setStatus(status);

        call.sendResponse(builder.build(), null);
    }

    /**
     * Synchronized on the service instance, which is a different lock from the hostsByName
     * monitor.
     */
    @Override
    public synchronized NETWORKTESTMGMT$GetNetworkTestResultResponse$Status getStatus() {
        NetworkTest running = runningTest.get();
        if (running == null) {
            return NETWORKTESTMGMT$GetNetworkTestResultResponse$Status.NOT_SCHEDULED;
        } else {
            return running.getStatus();
        }
    }

    /** Streams network test jobs to the service with the requested UUID. */
    @Override
    public void streamConnectionTestJobs(NETWORKTESTMGMT$StreamConnectionTestJobsRequest request, RpcCall call) {
        database.checkActive();
        // The stream is both keyed and subscribed under the service UUID from the request.
        jobStreamer.openStream(request.getServiceUuid(), Collections.singletonList(request.getServiceUuid()),
            call, jobSender, null);
    }

    @Override
    public void sendJob(String hostName, NETWORKTESTMGMT$ConnectionTestJob job) {
        // Each job is wrapped in its own response message and published under the given host name.
        jobStreamer.publish(hostName,
            jobSender.createMessage(NETWORKTESTMGMT$StreamConnectionTestJobsResponse.newBuilder()
                .addConnectionTestJob(job).build()));
    }

    @Override
    public void onActiveChanged(boolean nowActive) {
        // On losing activity, streams are closed and the running test cancelled; becoming active
        // does nothing here.
        if (!nowActive) {
            jobStreamer.closeAll();
            cancelRunningTest();
        }
    }

    @Override
    public void reportConnectionTestJobResult(NETWORKTESTMGMT$ReportConnectionTestJobResultRequest request, RpcCall call) {
        // A result that arrives while no test is running is dropped, but the call is still
        // acknowledged.
        NetworkTest running = runningTest.get();
        if (running != null) {
            running.reportResult(request);
        }
        call.sendResponse(NETWORKTESTMGMT$ReportConnectionTestJobResultResponse.getDefaultInstance(), null);
    }

    @Override
    public Multimap getResultsByHost() {
        // Without a test, each call returns a new empty tree-keyed multimap rather than null;
        // getResultsByType below does the same.
        NetworkTest running = runningTest.get();
        if (running != null) {
            return running.getResultsByHost();
        } else {
            return MultimapBuilder.treeKeys().arrayListValues().build();
        }
    }

    @Override
    public Multimap getResultsByType() {
        NetworkTest running = runningTest.get();
        if (running != null) {
            return running.getResultsByType();
        } else {
            return MultimapBuilder.treeKeys().arrayListValues().build();
        }
    }

    @Override
    public Collection getResults() {
        // Returns an empty list rather than null when no test is running.
        NetworkTest running = runningTest.get();
        if (running != null) {
            return running.getResults();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<String> getHostNames() {
        // Copies the keys under the lock, so callers get a sorted snapshot that later starts
        // cannot change.
        synchronized (hostsByName) {
            return new TreeSet<>(hostsByName.keySet());
        }
    }

    public StreamManager getJobStream() {
        return jobStreamer;
    }

}
