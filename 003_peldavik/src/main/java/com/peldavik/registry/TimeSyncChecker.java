package com.peldavik.registry;

import com.google.common.collect.Lists;
import com.peldavik.constants.TimeConstant;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Scheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.TIMESOURCE;
import com.peldavik.proto.TIMESOURCE$GetGlobalTimeRequest;
import com.peldavik.proto.TIMESOURCE$GetGlobalTimeResponse;
import com.peldavik.proto.TIMESOURCEServiceClient;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Checks that the clocks of the registry services are in sync. Note this *does not* explicitly activate
 * clock sync, users must still enable NTP on their hosts.
 */
public class TimeSyncChecker implements DatabaseListener, Runnable {
    /**
     * Used both as the initial delay and as the period in start(), so the first check runs one
     * full interval after start.
     */
    static public final TimeConstant checkInterval = new TimeConstant(
            "registry.timeSync.checkInterval", 60, TimeUnit.SECONDS);

    /**
     * if the time received from a peer Registry deviates by more than the allowed difference with rtt taken into account,
     * the registry cannot guarantee safe clock synchronization.
     */
    private static final Counter2 outOfSyncMetric = new Counter2("/dir/time/out_of_sync",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times the local service and a remote Registry are out of sync.");

    /**
     * if the time received from a peer Registry deviates by more than half of the allowed time
     * difference -> warning.
     */
    private static final Counter2 highClockSkewMetric = new Counter2("/dir/time/high_clock_skew",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times the clock skew between local and remote Registry are high "
            + " (1/2) of allowed threshold.");

    /**
     * if the time communication towards the peer did not finish within the allowed time difference.
     */
    private static final Counter2 rttTooHighMetric = new Counter2("/dir/time/rtt_to_high",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times the sync failed due to the rtt being too high.");

    /**
     * if request to the remote DIR(s) failed.
     */
    private static final Counter2 requestFailedMetric = new Counter2("/dir/time/request_failed",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of failed attempts to fetch time from remote DIRs.");

    /**
     * max clock difference to the peers measured in the latest check.
     */
    private static final Gauge maxClockDiffMetric = new Gauge("/dir/time/max_clock_diff",
            Metrics$MetricDescription$Unit.MILLISECONDS,
            "Maximum estimated/measured diff between clocks (incl. communication RTT)");

    /**
     * Timestamp of the last clock difference check performed
     */
    private static final Gauge latestClockCheckMetric = new Gauge("/dir/time/latest_clock_check_ts",
            Metrics$MetricDescription$Unit.MILLISECONDS,
            "Timestamp of the latest clock sync check run.");

    final private ChannelFactory channelFactory;
    final private RegistryDatabase replicaSetSource;
    final private long maxDiffMillis;
    final private Scheduler scheduler;
    /**
     * Replaced as a whole in onServicesChanged and never changed afterwards, so run() can iterate
     * its own snapshot while the peer set changes.
     */
    private volatile Map peerClients;
    private ScheduledFuture scheduledCheck;

    /**
     * @param maxDiffMillis maximum (absolute) time in milliseconds between local and peer time that is acceptable
     * @param replicaSetSource source of the Registry peers to check against
     * @param channelFactory to create rpc channels to communicate with the peers
     * @param scheduler for running the actual check
     */
    public TimeSyncChecker(
            final long maxDiffMillis,
            final RegistryDatabase replicaSetSource,
            final ChannelFactory channelFactory,
            final Scheduler scheduler) {
        this.maxDiffMillis = maxDiffMillis;
        this.replicaSetSource = replicaSetSource;
        this.channelFactory = channelFactory;
        this.scheduler = scheduler;
        this.peerClients = Collections.emptyMap();
    }

    @Override
    public void onReplicaSetChanged(ReplicaSet replicaSet, boolean isLeader) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "List of time-synchronized Registry services changed: %s (local device is primary: %s)", replicaSet.getMembers(), isLeader);
        // Keyed by the peer's string form, so peers are checked in that order, and two peers with
        // the same string keep only the last client.
        final Map clients = new TreeMap();
        for (final DeviceId peer : replicaSetSource.getPeers()) {
            // Retries are disabled, so a failed request is counted once and the peer is skipped
            // until the next run.
            clients.put(peer.toString(),
                    new TIMESOURCEServiceClient(
                            channelFactory.createChannel(
                                    Lists.newArrayList(peer.getAddress()), RetryOptions$RetryBehavior.NEVER)));
        }
        // run() never sets the timestamp when there are no peers, so without this it would keep
        // showing the last check.
        if (clients.isEmpty()) {
            // no peers to compare against -> clear the metric
            latestClockCheckMetric.clear();
        }
        this.peerClients = clients;
    }

    @Override
    public void run() {
        try {
            long maxClockDiff = 0;
            // The volatile field is read once, so the loop and the final peer count refer to the
            // same map.
            final Map peers = this.peerClients;
            for (final Map.Entry peer : (Set<Map.Entry>) peers.entrySet()) {
                // Sampled per peer, so the round trip covers only this peer's request.
                final long startTimeRaw = TimeSync.getMillis();
                final TIMESOURCE$GetGlobalTimeResponse response;
                try (ContextScope cs = ExecutionContext.enter(3)) {
                    response = ((TIMESOURCEServiceClient) peer.getValue())
                            .getGlobalTime(TIMESOURCE$GetGlobalTimeRequest.getDefaultInstance());
                } catch (Throwable te) {
                    // uups. could not get time from peer Registry -> skip the peer
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Getting time from peer failed: %s", te.getMessage());
                    requestFailedMetric.increment();
                    continue;
                }
                final long endTimeRaw = TimeSync.getMillis();
                // Peer time is compared with local time after the reply; the round trip is added
                // below as the worst case for when the peer read its clock.
                final long clockDiff = Math.abs(response.getTimeInMilliseconds() - endTimeRaw);

                // Updated before the round-trip check, so peers whose round trip exceeded the
                // limit still count. Failed peers never contribute; with no peers or only failures
                // the gauge is set to 0.
                maxClockDiff = Math.max(clockDiff, maxClockDiff);
                // If the round trip alone exceeds the limit, no skew verdict is possible, so
                // neither out-of-sync nor high skew is counted for this peer.
                if (endTimeRaw - startTimeRaw > maxDiffMillis) {
                    // communicating with the peer already takes too long
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Getting time from peer %s took too long, clock sync not guaranteed.", peer.getKey());
                    rttTooHighMetric.increment();
                } else {
                    // Example: maxDiffMillis=1000, clockDiff=300, rtt=250 gives 550. That is not
                    // out of sync, but it is above 1000/2=500, so high skew is counted.
                    long worstCaseDiff = clockDiff + (endTimeRaw - startTimeRaw); // be worst-case in case of rtt != 0!
                    // The warning threshold uses integer division: maxDiffMillis=1001 warns above
                    // 500.
                    if (worstCaseDiff > maxDiffMillis) {
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "Out of sync with peer %s: diff=%dms rtt=%dms d_max=%dms. Please run ntp.",
                                peer.getKey(), clockDiff, endTimeRaw - startTimeRaw, maxDiffMillis);
                        outOfSyncMetric.increment();
                    } else if (worstCaseDiff > maxDiffMillis / 2) {
                        // clock diff too big, cry out loud, but have not yet reached the red lines
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Registry clocks exhibit high skew, please check status of NTP service on this machine and peer %s: diff=%dms rtt=%dms d_max=%dms. Please run ntp.",
                                peer.getKey(), clockDiff, endTimeRaw - startTimeRaw, maxDiffMillis);
                        highClockSkewMetric.increment();
                    }
                    // Only set for peers whose round trip was within the limit.
                    latestClockCheckMetric.set(endTimeRaw);
                }
            }
            maxClockDiffMetric.set(maxClockDiff);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Checked time against %d peers, all in sync.", peers.size());
            }
        } catch (Throwable t) {
            // Any error is reported here instead of being thrown out of run().
            ErrorReporter.report(t);
        }
    }

    public void start() {
        scheduledCheck = scheduler.schedule(this, checkInterval.getInMs(), checkInterval.getInMs());
    }

    public void shutdown() {
        if (scheduledCheck != null) {
            // cancel(true) may interrupt a check in progress.
            scheduledCheck.cancel(true);
        }
    }
}
