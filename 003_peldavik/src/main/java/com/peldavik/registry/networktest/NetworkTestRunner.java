/*
 * Drives a network test across a fixed host list. Each job picks a client host and a target
 * service host, is recorded in runningJobs under a fresh UUID test id, and is sent through the
 * TestJobSender. Reports come back through onResultReported, which removes the job, stores the
 * result and lets the job's TestJobBase subclass log a line and run its completion callback.
 * start() launches one job whose callback logs the collected lines and results. getStatus reports
 * DONE once no job awaits a report, and cancel() stops further callbacks.
 */
package com.peldavik.registry.networktest;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse$Status;
import com.peldavik.proto.NETWORKTESTMGMT$ReportConnectionTestJobResultRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class NetworkTestRunner {
    private final ArrayList hosts;
    private final TestJobSender jobSender;
    /**
     * Maps each test id to the TestJobBase awaiting its report; getStatus returns DONE when this
     * is empty.
     */
    private final Map runningJobs;
    private final List results;
    /**
     * Formatted result lines, appended by TestJobBase.onResult and printed by logStatus.
     */
    final List logLines;
    /**
     * Set by cancel() or by a failing result; once true, TestJobBase.onResult runs no further
     * completion callbacks for any job.
     */
    volatile boolean cancelled;
    /**
     * Send data size for every job, read from a named constant with a default each time a job is
     * built.
     */
    private static final IntegerConstant maxDataSize = new IntegerConstant("networkTest.maxDataSize", 8388608);

    public NetworkTestRunner(Collection hostCollection, TestJobSender sender) {
        hosts = new ArrayList(hostCollection);
        jobSender = sender;
        runningJobs = new HashMap();
        results = new ArrayList();
        logLines = new ArrayList();
    }

    public void start() {
        scheduleStatusReport();
    }

    public void scheduleStatusReport() {
        startTestJob(new StatusLogTask(this));
    }

    private void runCountdownBatch() {
        ArrayList clientHosts = new ArrayList(hosts);
        int n = 5;

        for(int i = 0; i < n; ++i) {
            Runnable followUpJob = new ThroughputBatchTask(this);
            // Each job gets its own CountdownRunnable, which runs its ThroughputBatchTask only
            // when that instance has been run n times.
            startTestJob(new CountdownRunnable(n, followUpJob));
        }

    }

    final void runThroughputTests() {
        // Up to five throughput jobs against one service host; ResultLogTask logs the runner's
        // state after each passing result.
        runConnectionTests(5, new ResultLogTask(this));
    }

    final void logStatus() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "%s\n%s", new Object[]{this.logLines, this.results});
    }

    public void cancel() {
        this.cancelled = true;
    }

    public NETWORKTESTMGMT$GetNetworkTestResultResponse$Status getStatus() {
        return this.runningJobs.isEmpty() ? NETWORKTESTMGMT$GetNetworkTestResultResponse$Status.DONE : NETWORKTESTMGMT$GetNetworkTestResultResponse$Status.IN_PROGRESS;
    }

    private void startTestJob(Runnable onCompletion) {
        String clientHost = this.pickRandomHost();
        // The service host always differs from the client, so a job never targets its own client
        // host.
        String serviceHost = this.pickOtherHost(clientHost);
        NETWORKTESTMGMT$ConnectionTestJob testJob = NETWORKTESTMGMT$ConnectionTestJob.newBuilder().setTestId(UUID.randomUUID().toString()).setRpcTarget("service:" + serviceHost).setSendDataSize(maxDataSize.get()).build();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting network test job at %s: %s", new Object[]{clientHost, TextFormat.shortDebugString(testJob)});
        // Registered before sending, so a report that arrives during sendJob still finds the job
        // instead of being logged as obsolete.
        this.runningJobs.put(testJob.getTestId(), new LatencyTest(this, testJob, onCompletion));
        this.jobSender.sendJob(clientHost, testJob);
    }

    private void runConnectionTests(int n, Runnable followUpJob) {
        // Removing hosts from this working copy keeps the service host and every client distinct.
        // With five hosts and n = 5, one host becomes the service and four become clients, so only
        // four jobs start.
        ArrayList remainingHosts = new ArrayList(this.hosts);
        String serviceHost = this.removeRandomHost(remainingHosts);
        // One start time shared by every job in this batch.
        long startTime = TimeSync.getMicros() + 60000L;

        for(int i = 0; i < n && !remainingHosts.isEmpty(); ++i) {
            String clientHost = this.removeRandomHost(remainingHosts);
            NETWORKTESTMGMT$ConnectionTestJob testJob = NETWORKTESTMGMT$ConnectionTestJob.newBuilder().setTestId(UUID.randomUUID().toString()).setRpcTarget("service:" + serviceHost).setMeasureStartTimeGlobalMs(startTime).setSendDataSize(maxDataSize.get()).build();
            // All jobs share the same follow-up, which runs once for each passing result while not
            // cancelled.
            this.runningJobs.put(testJob.getTestId(), new ThroughputTest(this, testJob, followUpJob));
            this.jobSender.sendJob(clientHost, testJob);
        }

    }

    private String pickRandomHost() {
        // An empty host list makes nextInt throw, since its bound must be positive.
        return (String)this.hosts.get(ThreadLocalRandom.current().nextInt(this.hosts.size()));
    }

    private String pickOtherHost(String host) {
        String otherHost;
        // Repeats draws until a different name comes up, so hosts must hold at least two distinct
        // names for this to return.
        do {
            otherHost = this.pickRandomHost();
        } while(otherHost.equals(host));

        return otherHost;
    }

    private String removeRandomHost(ArrayList l) {
        return (String)l.remove(ThreadLocalRandom.current().nextInt(l.size()));
    }

    public void onResultReported(NETWORKTESTMGMT$ReportConnectionTestJobResultRequest req) {
        // Removing by test id makes a second report for the same id count as obsolete.
        TestJobBase test = (TestJobBase)this.runningJobs.remove(req.getResult().getTestId());
        if (test == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Received obsolete network test job report: %s", new Object[]{TextFormat.shortDebugString(req)});
        } else {
            // Stored before onResult so that a logStatus run from the completion callback already
            // includes this result.
            this.results.add(req.getResult());
            test.onResult(req.getResult());
        }
    }

    public Multimap newSortedResultMap() {
        // Keys are sorted by natural order; values keep insertion order and allow duplicates.
        return MultimapBuilder.treeKeys().arrayListValues().build();
    }

    public Multimap newSortedJobMap() {
        return MultimapBuilder.treeKeys().arrayListValues().build();
    }

    public Collection getResults() {
        // Returns the live list, which later reports keep appending to.
        return this.results;
    }
}
