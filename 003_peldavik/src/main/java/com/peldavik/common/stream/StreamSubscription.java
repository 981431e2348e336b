package com.peldavik.common.stream;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.Message;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Client side of a stream (see {@link CredentialNotifier}): sends the stream request once and hands
 * each (interim) response of the open call to {@link #applyResponse}. The first response after
 * (re)subscribing is the full state. When the call ends with an error the request is sent again
 * after a back-off of up to 10 s.
 *
 * @param <Req> the stream request
 * @param <Resp> the stream response
 */
public abstract class StreamSubscription<Req extends Message, Resp extends Message> {

    private static final long MIN_BACKOFF_MS = 100;
    private static final long MAX_BACKOFF_MS = 10000;

    private final String name;
    private final String clientId;
    private final Resp responsePrototype;
    private final ScheduledExecutorService executor;
    private final CountDownLatch initialResponse = new CountDownLatch(1);
    private volatile Req request;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile RpcControl pending;
    private boolean resubscribed = true;
    private long backoffMs = MIN_BACKOFF_MS;

    protected StreamSubscription(String name, String clientId, Resp responsePrototype,
            ScheduledExecutorService executor) {
        this.name = name;
        this.clientId = clientId;
        this.responsePrototype = responsePrototype;
        this.executor = executor;
    }

    /** Sends the request to the stream's server, e.g. client.streamX(request, control). */
    protected abstract void sendRequest(Req request, RpcControl control);

    /** Applies a response; initial is true for the first response after (re)subscribing. */
    protected abstract void applyResponse(Resp response, boolean initial);

    /** Describes the stream's server for log messages. */
    protected abstract String describe();

    /** Starts the subscription with the given request. */
    protected void startStream(Req streamRequest) {
        this.request = streamRequest;
        started = true;
        stopped = false;
        executor.execute(this::send);
    }

    /** Replaces the request; the next call (at once, if the stream runs) uses the new one. */
    protected void updateSubscription(Req streamRequest) {
        if (!started) {
            startStream(streamRequest);
            return;
        }
        this.request = streamRequest;
        RpcControl control = pending;
        if (control != null) {
            pending = null;
            control.cancel();
            executor.execute(() -> {
                resubscribed = true;
                send();
            });
        }
    }

    public void stop() {
        stopped = true;
        RpcControl control = pending;
        if (control != null) {
            control.cancel();
        }
    }

    protected boolean isStarted() {
        return started;
    }

    /** The stream id, "&lt;name&gt;#&lt;client id&gt;", e.g. "volumes#a". */
    protected String getStreamId() {
        return name + "#" + clientId;
    }

    public boolean hasInitialResponse() {
        return initialResponse.getCount() == 0;
    }

    /** Blocks until the first response has been applied. */
    public void awaitInitialUpdate() {
        Uninterruptibles.awaitUninterruptibly(initialResponse);
    }

    private void send() {
        if (stopped) {
            return;
        }
        RpcControl control = new RpcControl(responsePrototype);
        pending = control;
        control.setExecutorListener(executor, this::onResponse);
        sendRequest(request, control);
    }

    @SuppressWarnings("unchecked")
    private void onResponse(RpcControl control) {
        if (stopped || control != pending) {
            // a call replaced by a newer one
            return;
        }
        try {
            Resp response = (Resp) control.get();
            boolean initial = resubscribed;
            resubscribed = false;
            applyResponse(response, initial);
            initialResponse.countDown();
            backoffMs = MIN_BACKOFF_MS;
        } catch (Exception e) {
            pending = null;
            resubscribed = true;
            Logging.logMessage(hasInitialResponse() ? Logging.LEVEL_INFO : Logging.LEVEL_WARN, this, "Stream %s from %s failed, retrying in %d ms: %s",
                    getStreamId(), describe(), backoffMs, e);
            executor.schedule(this::send, backoffMs, TimeUnit.MILLISECONDS);
            backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
        }
    }

    @Override
    public String toString() {
        return "stream " + getStreamId();
    }
}
