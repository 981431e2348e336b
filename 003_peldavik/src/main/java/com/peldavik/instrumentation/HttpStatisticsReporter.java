/*
 * start schedules run on the PeriodicScheduler with no initial delay, and shutdown cancels it
 * without interrupting a run in progress; both synchronize on the future they share. Each run
 * copies the current counters of a Jetty StatisticsHandler and ConnectionStatistics into five
 * shared gauges. Labels split some gauges into several series: state for requests, status class
 * for responses and direction for bytes. The figures cover only the traffic those two Jetty
 * components see.
 */
package com.peldavik.instrumentation;

import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.concurrent.ScheduledFuture;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.handler.StatisticsHandler;

/** Reports the request and connection figures of an HTTP server at the report interval. */
public class HttpStatisticsReporter implements Runnable {
    private static final Gauge requestsMetric = new Gauge("/http/requests",
            Metrics$MetricDescription$Unit.NO_UNIT, "HTTP requests since start (state=total) and active ones");
    private static final Gauge responsesMetric = new Gauge("/http/responses",
            Metrics$MetricDescription$Unit.NO_UNIT, "HTTP responses since start by status class");
    private static final Gauge requestTimeMetric = new Gauge("/http/request_time_mean",
            Metrics$MetricDescription$Unit.MILLISECONDS, "Mean time to handle an HTTP request");
    private static final Gauge connectionsMetric = new Gauge("/http/connections",
            Metrics$MetricDescription$Unit.NO_UNIT, "Open HTTP connections");
    private static final Gauge bytesMetric = new Gauge("/http/bytes",
            Metrics$MetricDescription$Unit.BYTES, "Bytes received and sent over HTTP connections");

    private final PeriodicScheduler scheduler;
    private final StatisticsHandler statistics;
    private final ConnectionStatistics connections;
    private ScheduledFuture future;

    public HttpStatisticsReporter(PeriodicScheduler scheduler, StatisticsHandler statistics,
            ConnectionStatistics connections) {
        this.scheduler = scheduler;
        this.statistics = statistics;
        this.connections = connections;
    }

    public synchronized void start() {
        future = scheduler.schedulePeriodically(this, 0, TimingConstants.REPORT_INTERVAL.getInMs());
    }

    public synchronized void shutdown() {
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        // Totals are cumulative since the Jetty counters were started or last reset, while the
        // active figure is a momentary snapshot.
        requestsMetric.set("state=total", statistics.getRequests());
        requestsMetric.set("state=active", statistics.getRequestsActive());
        // Each status class becomes its own series of the one gauge, e.g. status=4xx.
        responsesMetric.set("status=1xx", statistics.getResponses1xx());
        responsesMetric.set("status=2xx", statistics.getResponses2xx());
        responsesMetric.set("status=3xx", statistics.getResponses3xx());
        responsesMetric.set("status=4xx", statistics.getResponses4xx());
        responsesMetric.set("status=5xx", statistics.getResponses5xx());
        // Mean handling time as Jetty computes it, set without conversion.
        requestTimeMetric.set(statistics.getRequestTimeMean());
        // Open connections at this moment, unlike the byte counts below, which only grow between
        // resets.
        connectionsMetric.set(connections.getConnections());
        bytesMetric.set("direction=received", connections.getReceivedBytes());
        bytesMetric.set("direction=sent", connections.getSentBytes());
    }
}
