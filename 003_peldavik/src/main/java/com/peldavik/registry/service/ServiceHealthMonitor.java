/*
 * Judges whether services and clients are alive from three per-service metrics keyed by service
 * UUID: the latest reported time, the start time and the release version. A service counts as
 * recent when the gap between a reference time and its last reported time is under its
 * unavailability window. That window is the time since the metric fetcher last started, plus 3
 * minutes for services or 10 minutes for clients. While the fetcher has not started yet (start
 * time 0), every check treats the service as available.
 */
package com.peldavik.registry.service;

import com.peldavik.d.model.ServiceIdResolver;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.metrics.values.ExpiringMetricValues;
import com.peldavik.metrics.values.MetricValues;

import java.util.concurrent.TimeUnit;

public class ServiceHealthMonitor implements ServiceIdResolver {

    private final static TimeConstant serviceUnavailableAfter = new TimeConstant(
        "monitoring.serviceUnavailableAfter", 3, TimeUnit.MINUTES
    );
    private final static TimeConstant clientUnavailableAfter = new TimeConstant(
        "monitoring.clientUnavailableAfter", 10, TimeUnit.MINUTES);

    private final static TimeConstant unavailabilityDataTimeout = new TimeConstant(
        "monitoring.unavailabilityDataTimeout", 24, TimeUnit.HOURS);

    private final static String serviceUuidKey = "service-uuid";

    private final MetricSource metrics;
    private final ExpiringMetricValues globalNowMillis;
    private final MetricValues globalStartMillis;
    private final MetricValues releaseVersion;

    public ServiceHealthMonitor(MetricSource metrics) {
        this.metrics = metrics;
        // Latest reported time per service, given a 24-hour expiry (unavailabilityDataTimeout); a
        // missing entry reads as 0.
        this.globalNowMillis = new ExpiringMetricValues(
                metrics.getMetric("/metrics/global_now_millis", serviceUuidKey),
                unavailabilityDataTimeout.getInMs()
        );
        metrics.register(globalNowMillis);
        this.globalStartMillis = new MetricValues(metrics.getMetric("/metrics/global_starttime_millis", serviceUuidKey));
        metrics.register(globalStartMillis);
        this.releaseVersion = new MetricValues(metrics.getMetric("/service/release_version", serviceUuidKey));
        metrics.register(releaseVersion);
    }

    @Override
    public long getServiceLease(String serviceUuidKey) {
        // check whether we are still at fresh registry startup
        if (metrics.getLastFetcherStartMillis() == 0) {
            // Before the first fetch no lease data exists, so the current TimeSync.getMicros()
            // value is returned instead of a stored lease.
            return TimeSync.getMicros();
        }
        return ((Double)globalNowMillis.get(serviceUuidKey, 0d)).longValue();
    }

    @Override
    public String getServiceName(String serviceUuidKey) {
        return (String)releaseVersion.get(serviceUuidKey, RegistryStatus.UNKNOWN.getReleaseVersion());
    }

    @Override
    public long getServiceTimestamp(String serviceUuidKey) {
        return ((Double)globalStartMillis.get(serviceUuidKey, 0d)).longValue();
    }

    @Override
    public boolean updateService(String serviceUuidKey, long localEpochTime, boolean isClient) {
        long fetcherStartedAt = metrics.getLastFetcherStartMillis();

        // check whether we are still at fresh registry startup
        if (fetcherStartedAt == 0) {
            return true;
        }

        long millisSinceFsFetch = Math.max(0, TimeSync.getMillis() - fetcherStartedAt);
        // Example for a service (not a client) whose fetcher started 60000 ms ago: window = 60000
        // + 180000 = 240000. A localEpochTime 200000 ms past the last seen value returns true;
        // 240000 ms past returns false, because the comparison is strict.
        return isRecent(
                localEpochTime,
                ((Double)globalNowMillis.get(serviceUuidKey, 0d)).longValue(),
                addUnavailabilityWindow(millisSinceFsFetch, isClient)
            );
    }

    public RegistryStatus getServiceStatus(String serviceUuidKey, boolean isClient) {
        // Converts the given id into its metric key form before any lookup.
        final String metricKey = ServiceIdResolver.toServiceUuidKey(serviceUuidKey);
        final long now = TimeSync.getMillis();
        final long lastRestartMillis = metrics.getLastFetcherStartMillis();

        if (lastRestartMillis == 0) {
            // Before the first fetch, reports the service as available, with the current time and
            // the unknown release version.
            return new RegistryStatus(now, true, RegistryStatus.UNKNOWN.getReleaseVersion());
        }

        // could be negative around fetcher restarts
        final long millisSinceLastRestart = Math.max(0, TimeSync.getMillis() - lastRestartMillis);

        final long latestSeenLease = ((Double)globalNowMillis.get(metricKey, 0d)).longValue();
        final long timeoutMillis = addUnavailabilityWindow(millisSinceLastRestart, isClient);

        // The reported lease is the last seen time (0 if none), checked against the current time.
        return new RegistryStatus(
                latestSeenLease,
                isRecent(now, latestSeenLease, timeoutMillis),
                (String)releaseVersion.get(metricKey, RegistryStatus.UNKNOWN.getReleaseVersion())
        );
   }

    /**
     * The window grows with the time since the fetcher restarted, so after a restart services get
     * that long plus 3 minutes (services) or 10 minutes (clients) to report again.
     */
    private long addUnavailabilityWindow(long millisSinceLastFetcherRestart, boolean isClient) {
        long window = isClient ? clientUnavailableAfter.getInMs() : serviceUnavailableAfter.getInMs();
        return millisSinceLastFetcherRestart + window;
    }

    /**
     * Strict comparison: a gap equal to the window counts as not recent, and a negative gap (point
     * after now) counts as recent.
     */
    private static boolean isRecent(long now, long point, long withinTimespanMillis) {
        return (now - point) < withinTimespanMillis;
    }
}
