/*
 * Follows a configuration stream. start() builds a request carrying the stream id and passes it to
 * startStream of the StreamSubscription base; sendRequest and applyResponse are the hooks this
 * class overrides to issue the request through the client and to handle each response. Every
 * response is recorded with its local arrival time. Only responses that carry a system
 * configuration reach the listeners, in the order they were added.
 */
package com.peldavik.common.config;

import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationResponse;
import com.peldavik.proto.CONFIGURATIONServiceClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Follows the system configuration the registry streams to services (stream
 * "config#&lt;service uuid&gt;") and hands each one to the listeners.
 */
public class RemoteConfigSubscriber extends
        StreamSubscription<CONFIGURATION$StreamSystemConfigurationRequest, CONFIGURATION$StreamSystemConfigurationResponse> {

    private final CONFIGURATIONServiceClient client;
    /**
     * A copy-on-write list lets addListener run while applyResponse is iterating, and each pass
     * sees the listeners present when it began.
     */
    private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so other threads see the latest values. The response and its time are written one
     * after the other, so a reader may briefly see one updated and not the other.
     */
    private volatile CONFIGURATION$StreamSystemConfigurationResponse lastResponse;
    private volatile long lastResponseMillis;

    public RemoteConfigSubscriber(String serviceUuid, ScheduledExecutorService executor,
            CONFIGURATIONServiceClient client) {
        super("config", serviceUuid, CONFIGURATION$StreamSystemConfigurationResponse.getDefaultInstance(), executor);
        this.client = client;
    }

    public void addListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        startStream(CONFIGURATION$StreamSystemConfigurationRequest.newBuilder().setStreamId(getStreamId()).build());
    }

    @Override
    protected void sendRequest(CONFIGURATION$StreamSystemConfigurationRequest request, RpcControl control) {
        client.streamSystemConfiguration(request, control);
    }

    @Override
    protected void applyResponse(CONFIGURATION$StreamSystemConfigurationResponse response, boolean initial) {
        // Recorded before the configuration check, so the getters reflect every response,
        // including those without a configuration.
        lastResponse = response;
        lastResponseMillis = System.currentTimeMillis();
        if (!response.hasSystemConfiguration()) {
            return;
        }
        for (ConfigurationListener listener : listeners) {
            // A failing listener is logged and skipped so the rest still get the configuration.
            // Only RuntimeException is caught.
            try {
                listener.onConfigurationChanged(response.getSystemConfiguration());
            } catch (RuntimeException e) {
                Logging.logError(Logging.LEVEL_WARN, this, e, "Configuration listener %s failed", listener);
            }
        }
    }

    /** The last response of the stream, null before the first. */
    public CONFIGURATION$StreamSystemConfigurationResponse getLastResponse() {
        return lastResponse;
    }

    /** When the last response came (local time), 0 before the first. */
    public long getLastResponseMillis() {
        return lastResponseMillis;
    }

    @Override
    public String getStreamId() {
        return super.getStreamId();
    }

    @Override
    protected String describe() {
        return client.toString();
    }
}
