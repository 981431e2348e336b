/*
 * Tracks whether remote services are reachable by pinging each over UDP every interval and
 * matching replies by a per-service token, and answers pings from peers with this process's start
 * time. Callers on any thread add and remove services through startMonitoring and stopMonitoring,
 * which keep the two maps in step under the monitoredServices lock. PingMessageHandler parses
 * incoming packets on the receive thread and queues them. The run loop, on the monitor's own
 * thread, drains that queue, answers requests, applies responses and calls sendPings once per
 * interval, which marks services that stayed silent past the timeout as unavailable. Listeners are
 * called from that loop thread.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.DiscardUnknownFieldsParser;
import com.google.protobuf.Parser;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.monitoring.metrics.HistogramMetric;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.SERVICEPING$ServicePingRequest;
import com.peldavik.proto.SERVICEPING$ServicePingResponse;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

/**
 * Ping-based implementation of a service availability checker.
 *
 * <p>Has the following features:
 * <ul>
 * <li>Keeps track of all monitored services, couples tokens (1:1) to each monitored service</li>
 * <li>Adds response tokens to its pings, successful ping == successful response matching a token</li>
 * <li>Single-threaded design</li>
 * </ul></p>
 */
public class PingAvailabilityMonitor extends LifecycleThread implements AvailabilityMonitor
{
    /**
     * Both parsers drop unknown fields; PingMessageHandler uses them to decode the body that
     * follows the RPC header.
     */
    static final Parser<SERVICEPING$ServicePingRequest> requestParser =
            DiscardUnknownFieldsParser.wrap(SERVICEPING$ServicePingRequest.parser());
    static final Parser<SERVICEPING$ServicePingResponse> responseParser =
            DiscardUnknownFieldsParser.wrap(SERVICEPING$ServicePingResponse.parser());

    private static final Metric pingSentCounter = new Metric(
            "/rpc/availability/ping_sent",
            NO_UNIT,
            "Total number of ping packets sent");

    private static final Metric pingReceivedCounter = new Metric(
            "/rpc/availability/ping_received",
            NO_UNIT,
            "Total number of ping packets received");

    /**
     * Package-visible because PingMessageHandler increments it both when the queue is full and
     * when a body fails to parse.
     */
    final static Metric overflowDropCounter = new Metric(
            "/rpc/availability/overflow_drop",
            NO_UNIT,
            "Total number of ping packets dropped due to Queue overflow");

    private static final Metric pingResponseCounter = new Metric(
            "/rpc/availability/ping_response",
            NO_UNIT,
            "Total number of ping responses received");

    private static final Metric pingOutdatedCounter = new Metric(
            "/rpc/availability/ping_outdated",
            NO_UNIT,
            "Total number of outdated ping responses received");

    private static final HistogramMetric pingRoundDuration = new HistogramMetric(
            "/rpc/availability/ping_round_duration",
            "Duration of a ping round, i.e. a ping of all connected servers",
            HistogramMetric.DEFAULT_BUCKETS);

    private static final Metric allServicesUnavailableCounter = new Metric(
            "/rpc/availability/all_services_unavailable",
            NO_UNIT,
            "Number of times all services were marked as unavailable");

    private static final Metric serviceDetectedUnavailableCounter = new Metric(
            "/rpc/availability/service_detected_unavailable",
            NO_UNIT,
            "Total number of times a service was deemed unavailable");

    private static final Metric serviceDetectedAvailableCounter = new Metric(
            "/rpc/availability/service_detected_available",
            NO_UNIT,
            "Total number of times a service was deemed available");

    /**
     * Raised in sendPings when a service turns unavailable, lowered when a reply brings it back or
     * when an unavailable service is removed, so it tracks unavailable entries in the map.
     */
    private static final Gauge currentUnavailableServices = new Gauge(
            "/rpc/availability/current_unavailable_services",
            NO_UNIT,
            "Current number of unavailable services");

    /** If RTT is higher than that, ping is outdated. */
    static final IntegerConstant maxRttMs = new IntegerConstant("availability.max_rtt_ms", 10000);

    /** Ping interval. */
    static final IntegerConstant intervalMs = new IntegerConstant("availability.interval_ms", 5000);

    /**
     * If a service does not respond within this timeout, it is marked as
     * unavailable.
     */
    static final IntegerConstant timeoutMs = new IntegerConstant("availability.timeout_ms", 30 * 1000);

    /**
     * Capacity of the bounded queue between the receive thread and the monitor thread; once it is
     * full, PingMessageHandler drops new packets rather than blocking.
     */
    private final static IntegerConstant queueLength = new IntegerConstant("availability.queueLength", 1000);

    // Ping service: interface id 10001, procedure id 1
    private final static RPC$RPCHeader pingRequestHeader = RPC$RPCHeader.newBuilder()
            .setCallId(1)
            .setMessageType(RPC$MessageType.RPC_REQUEST)
            .setRequestHeader(RPC$RPCHeader$RequestHeader.newBuilder()
                    .setInterfaceId(10001)
                    .setProcId(1))
            .build();

    /**
     * Uses the same interface and procedure ids as the request header, so the peer's registry
     * routes the reply to its PingMessageHandler, which tells the two apart by message type.
     */
    private final static RPC$RPCHeader pingResponseHeader = RPC$RPCHeader.newBuilder()
            .setCallId(0)
            .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS)
            .setRequestHeader(RPC$RPCHeader$RequestHeader.newBuilder()
                    .setInterfaceId(10001)
                    .setProcId(1))
            .build();

    private final MessageSender sender;

    /** Maps (ip, port) -> MonitoredServices; locked via the map itself */
    private final Map<InetSocketAddress, MonitoredService> monitoredServices;

    /** Maps tokens -> MonitoredServices; locked at the same time as monitoredServices */
    private final Map<ByteString, MonitoredService> servicesByToken;

    /** Collection of currently registered listeners. */
    private final Collection<AvailabilityListener> listeners;

    /**
     * Filled by PingMessageHandler on the receive thread and drained only by run(), which keeps
     * all ping processing on the monitor thread.
     */
    final BlockingQueue<PingQueueEntry> queue;

    /** Time between pings. */
    private final long pingIntervalMs;

    /**
     * Wall-clock time at construction; sent in every ping reply so peers can detect that this
     * process restarted.
     */
    private final long serviceStartTime;

    /**
     * Only changed under the monitoredServices lock; it is pre-incremented before use, so the
     * first token is the hex string "2".
     */
    private long tokenCounter;

    /**
     * @param sender message sender to send ping requests and ping replies
     */
    public PingAvailabilityMonitor(MessageSender sender) {
        super("PingServAvailMon");
        this.sender = sender;
        monitoredServices = new HashMap<>();
        servicesByToken = new HashMap<>();
        listeners = new ArrayList<>();
        // Capacity is read once here; with the default of 1000, the 1001st pending packet is
        // dropped.
        queue = new ArrayBlockingQueue<>(queueLength.get());
        tokenCounter = 1;
        // The run loop uses this copy, while sendPings reads intervalMs again for its slow-round
        // check.
        pingIntervalMs = intervalMs.get();
        serviceStartTime = System.currentTimeMillis();
    }

    /**
     * Start monitoring the given service.
     *
     * <p>The flag is reference counted, N startMonitoring() calls require N stopMonitoring() calls.
     * @param service
     * @return the availability state at the moment the service is added, true == available
     */
    @Override
    public boolean startMonitoring(InetSocketAddress service) {
        // A new entry starts as available (see MonitoredService), so the first call for an address
        // returns true.
        boolean isAvailable = true;
        synchronized(monitoredServices) {
            MonitoredService ms = monitoredServices.get(service);
            if(ms == null) {
                // Tokens are the counter in hex, e.g. counter 26 gives token "1a". Both maps are
                // filled under the same lock, so lookups by address and by token agree.
                ++tokenCounter;

                ms = new MonitoredService(
                        ByteString.copyFromUtf8(Long.toString(tokenCounter, 16)),
                        service);
                monitoredServices.put(service, ms);
                servicesByToken.put(ms.token, ms);

                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Start monitoring service (s:%s #:%d token:%s)", service,
                        service.hashCode(), ms.token.toStringUtf8());
            } else {
                isAvailable = ms.available;
            }
            // Counts first and repeated calls alike; stopMonitoring removes the entry only when
            // this falls back to 0.
            ++ms.refCount;
        }

        return isAvailable;
    }

    @Override
    public void stopMonitoring(InetSocketAddress service) {
        synchronized(monitoredServices) {
            MonitoredService ms = monitoredServices.get(service);
            assert ms != null;
            assert ms.refCount > 0 : ms.refCount;
            // With assertions disabled, an unknown address or a zero count is ignored instead of
            // failing.
            if (ms != null && ms.refCount > 0) {
                --ms.refCount;
                // Removing from both maps means later replies carrying the old token find no
                // service and are only logged.
                if(ms.refCount == 0) {
                    MonitoredService removedService = monitoredServices.remove(service);
                    servicesByToken.remove(ms.token);
                    // Balances the gauge increment made in sendPings when this service was marked
                    // unavailable.
                    if(!removedService.available) {
                        currentUnavailableServices.decrement();
                    }
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "Removed from list of monitored services (s:%s)", service);
                }
            }
        }
    }

    /** A service not monitored (yet) counts as reachable. */
    @Override
    public boolean isReachable(InetSocketAddress service) {
        synchronized(monitoredServices) {
            MonitoredService ms = monitoredServices.get(service);
            return ms == null || ms.available;
        }
    }

    @Override
    public void addListener(AvailabilityListener listener) {
        // Listeners are called from the monitor thread, in sendPings and handlePingResponse.
        assert listener != null;
        listeners.add(listener);
    }

    /**
     * Routes interface 10001, procedure 1 to PingMessageHandler, the ids used in both ping
     * headers. Until this runs, ping packets reach the registry as unknown ids and are dropped.
     */
    public void registerHandlers(UdpHandlerRegistry handlerRegistry) {
        handlerRegistry.registerHandler(10001,
                1,
                new PingMessageHandler(this));
    }

    @Override
    public void shutdown() {
        // run() ends either through interrupted() at the top of the loop or through the
        // InterruptedException thrown by a blocking poll; both paths reach notifyStopped.
        this.interrupt();
    }

    /**
     * Main thread loop.
     *
     * All state changes triggered outside this thread must be connected to
     * a queue element and processed here.
     *
     * This thing is single threaded on purpose.
     */
    @Override
    public void run() {
        notifyStarted();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "PingAvailability monitor started, ping every %d ms, timeout %d ms",
                new Object[]{pingIntervalMs, timeoutMs.get()});

        // A wait of 0 makes the first poll return at once, so the schedule check runs right after
        // startup.
        long nextWakeupMs = 0;
        long lastPingSent = 0;
        try {
            while(!interrupted()) {
                // Blocks until a packet is queued or the next ping round is due.
                PingQueueEntry qe = queue.poll(nextWakeupMs, TimeUnit.MILLISECONDS);
                if(qe != null) {
                    do {
                        // Handle ping requests and responses in the same
                        // thread to avoid synchronization
                        if(qe.isRequest()) {
                            // Echoes the peer's own send time and token, so the peer can match the
                            // reply and judge its age against its own clock.
                            SERVICEPING$ServicePingResponse response =
                                    SERVICEPING$ServicePingResponse.newBuilder()
                                    .setRemoteTimestampMs(qe.request.getLocalTimestampMs())
                                    // Need to return the service start ts as well
                                    .setServiceStartTimestampMs(serviceStartTime)
                                    .setTokenBytes(qe.request.getTokenBytes())
                                    .build();

                            sender.send(pingResponseHeader, response, qe.getReplyAddress());
                            pingReceivedCounter.increment();
                        } else {
                            assert qe.response != null;
                            // handlePingResponse is the only place that marks a service available
                            // again.
                            handlePingResponse(qe.address, qe.response);
                        }

                        // Drains everything already queued without blocking before the ping
                        // schedule is checked.
                        qe = queue.poll();
                    } while(qe != null);
                }

                // Monotonic milliseconds, so wall-clock jumps do not change the ping rhythm.
                long now = System.nanoTime() / 1000000;
                // Example with interval 5000: lastPingSent 100000 and now 103000 give no ping and
                // a wait of 2000 ms. At exactly 105000 the wait becomes 0 and the ping goes out on
                // a later pass, once now exceeds 105000.
                if(lastPingSent + pingIntervalMs < now) {
                    sendPings();
                    lastPingSent = now;
                    nextWakeupMs = pingIntervalMs;
                } else {
                    // At most one ping interval until the next status check
                    nextWakeupMs = pingIntervalMs - (now - lastPingSent);
                }

                assert nextWakeupMs >= 0;
            }

            Logging.logMessage(Logging.LEVEL_INFO, this, "service monitor shutdown complete");
        } catch(InterruptedException e) {
            // shutdown, expected
        } catch(Throwable t) {
            // shutdown, truly unexpected
            Logging.logError(this, "PingServiceAvailabilityMonitor crashed", t);
            // Any other error ends the loop; the thread still reports itself stopped below.
            handleCrash(t);
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "PingServiceAvailabilityMonitor shut down complete.");
        notifyStopped();
    }

    /**
     * Send out all pings.
     *
     * Services whose last response is older than the timeout are marked as
     * unavailable and the listeners are notified.
     */
    private void sendPings() {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending pings");

        MetricTimer timer = pingRoundDuration.startTimer();
        // Wall-clock time goes into the request. Peers echo it back, and handlePingResponse checks
        // it against the same clock to drop stale replies.
        long now = Clock.currentTimeMillis();
        SERVICEPING$ServicePingRequest pingRequest =
                SERVICEPING$ServicePingRequest.newBuilder()
                .setLocalTimestampMs(now)
                .build();

        List<InetSocketAddress> unreachableServices = Lists.newArrayList();

        List<MonitoredService> toPing;
        // Copies the services under the lock so that sends and listener calls run without holding
        // it; services added meanwhile wait for the next round.
        synchronized(monitoredServices) {
            toPing = Lists.newArrayList(monitoredServices.values());
        }
        // Stays true only if every service was marked unavailable in this round
        boolean sendFailure = !toPing.isEmpty();
        for (MonitoredService service : toPing) {
            // A new entry's lastPingTime is its creation time, so it gets a full timeout. Example
            // with timeout 30000: a service last heard from at 1000 is marked unavailable in the
            // first round at or after 31000. Only the available-to-unavailable step is recorded,
            // so an already unavailable service is not reported again, but it is still pinged.
            if(service.lastPingTime + timeoutMs.get() <= now && service.available) {
                unreachableServices.add(service.address);
                service.available = false;
                currentUnavailableServices.increment();
            } else {
                sendFailure = false;
            }

            // Responses are matched to services by token.
            sender.send(pingRequestHeader,
                    pingRequest.toBuilder().setTokenBytes(service.token)
                            .setRespondToPort(sender.getLocalPort())
                            .build(),
                    service.address);
            pingSentCounter.increment();
        }
        if (sendFailure) {
            synchronized(monitoredServices) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "All remote services %s are currently marked as unavailable. " +
                        "Please check your service and network configuration to make sure that " +
                        "your Peldavik services can communicate with each other via TCP and UDP.",
                        monitoredServices.keySet());
            }
            allServicesUnavailableCounter.add(1);
        }
        // Listeners are told after the loop, once per service that changed in this round.
        for(InetSocketAddress address : unreachableServices) {
            serviceDetectedUnavailableCounter.increment();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Service availability changed to UNAVAILABLE (s:%s)", address);

            for(AvailabilityListener listener : listeners) {
                listener.onAvailabilityChanged(false, address);
            }
        }

        // elapsedMicros/1000 gives whole milliseconds; e.g. 5200000 µs is 5200 ms, which with the
        // default interval of 5000 is logged as too slow.
        long duration = timer.elapsedMicros() / 1000;
        if(duration >= intervalMs.get()) {
            synchronized(monitoredServices) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                "Availability ping took too long (#servers: %d, duration: %dms)",
                    monitoredServices.size(), duration);
            }
        }
    }

    /**
     * Returns the state of all monitored services.
     */
    @Override
    public Map<String, String> getServiceStates() {
        // The TreeMap keeps the result sorted by key. Each key joins address, token and last reply
        // time, and each value is "true" or "false".
        Map<String, String> map = Maps.newTreeMap();
        synchronized(monitoredServices) {
            for(Map.Entry<InetSocketAddress, MonitoredService> entry : this.monitoredServices.entrySet()) {
                map.put(entry.getKey().toString()
                        + " (" + entry.getValue().token.toStringUtf8() + ") @ "
                        + entry.getValue().lastPingTime,
                        Boolean.toString(entry.getValue().available));
            }
        }
        return map;
    }

    private void handlePingResponse(InetSocketAddress address, SERVICEPING$ServicePingResponse pingResponse) {
        pingResponseCounter.increment();

        // The remote timestamp is this process's own send time echoed back, so both sides of the
        // check use one clock. Example with maxRtt 10000: a ping sent at 50000 whose reply is
        // handled at 60001 is counted as outdated and ignored.
        if((pingResponse.getRemoteTimestampMs() + maxRttMs.get()) < Clock.currentTimeMillis()) {
            // Outdated ping response.
            pingOutdatedCounter.increment();
            return;
        }

        MonitoredService monitoredService = null;
        boolean becameAvailable = false;
        synchronized(monitoredServices) {
            // Replies are matched by token only, not by source address; a missing or unknown token
            // leaves monitoredService null.
            if(pingResponse.hasToken()) {
                monitoredService = servicesByToken.get(pingResponse.getTokenBytes());
            }
            if (monitoredService != null) {
                becameAvailable = ! monitoredService.available;

                monitoredService.available = true;
                monitoredService.lastPingTime = Clock.currentTimeMillis();

                // The start time only moves forward; a reply carrying 0 or an older start time
                // leaves it unchanged. A rise from a known nonzero value is logged as a restart.
                if(pingResponse.getServiceStartTimestampMs() != 0
                        && pingResponse.getServiceStartTimestampMs() > monitoredService.serviceStartTimestamp) {
                    if(monitoredService.serviceStartTimestamp != 0) {
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                            "Service %s has been restarted (current start time %s, previous start time %s)",
                            address,
                            Instant.ofEpochMilli(pingResponse.getServiceStartTimestampMs()).toString(),
                            Instant.ofEpochMilli(monitoredService.serviceStartTimestamp).toString());
                    }

                    monitoredService.serviceStartTimestamp = pingResponse.getServiceStartTimestampMs();
                }
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Ping response from service "
                        + "not monitored: %s #:%d", address, address.hashCode());
            }
        }
        // Counter and gauge change only on the unavailable-to-available step.
        if (becameAvailable) {
            serviceDetectedAvailableCounter.increment();
            currentUnavailableServices.decrement();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Service availability changed to AVAILABLE (s:%s)", address);
        }

        // Listeners hear of availability and start time on every matched reply, not only on
        // changes, and are called outside the lock.
        if (monitoredService != null) {
            for(AvailabilityListener listener : listeners) {
                listener.onAvailabilityChanged(true, monitoredService.address);
                listener.onServiceStarted(monitoredService.serviceStartTimestamp, monitoredService.address);
            }
        }
    }
}
