/*
 * Builds one JniClient on initialize and hands out variants of it with a chosen retry behavior
 * through clientFor. Calls must go initialize, then clientFor, then shutdown: clientFor before
 * initialize dereferences a null client, while shutdown does nothing if no client was built.
 */
package com.peldavik.client;

import com.peldavik.foundation.SslConfig;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

/** Holds a shared JniClient and hands out variants of it with a given retry behavior. */
public class DefaultClientHolder {

    private final SslConfig settings;
    private final String clientName;
    private final String[] serverAddresses;
    private final DIRTYPES$ServiceOrDeviceType serviceType;
    private final REMOTECONFIGURATION$RemoteClientConfiguration clientConfig;
    private final long timeoutMs;
    /**
     * The only non-final field: null until initialize, and shutdown does not reset it.
     */
    private JniClient client;

    public DefaultClientHolder(String clientName, DIRTYPES$ServiceOrDeviceType serviceType,
                               String[] serverAddresses, SslConfig settings, long timeoutMs,
                               REMOTECONFIGURATION$RemoteClientConfiguration clientConfig) {
        this.serverAddresses = serverAddresses;
        this.settings = settings;
        this.clientName = clientName;
        this.serviceType = serviceType;
        this.timeoutMs = timeoutMs;
        this.clientConfig = clientConfig;
    }

    public void initialize() {
        // A second initialize call fails this assertion when assertions are enabled; without them
        // the earlier client is replaced without being released.
        assert client == null;
        client = createClient(serverAddresses, settings, true);
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void shutdown() {
        if (client != null) {
            client.release();
        }
    }

    public JniClient clientFor(RetryOptions$RetryBehavior retryBehavior) {
        return client.withRetryBehavior(retryBehavior);
    }

    /**
     * Every client built here starts with INFINITELY retry behavior, and the only caller passes
     * crashOnException as true.
     */
    private JniClient createClient(String[] serverAddresses, SslConfig settings, boolean crashOnException) {
        return new JniClient(serverAddresses, settings, clientName, serviceType, timeoutMs,
                RetryOptions$RetryBehavior.INFINITELY,
                crashOnException,
                false, true, clientConfig, true);
    }
}
