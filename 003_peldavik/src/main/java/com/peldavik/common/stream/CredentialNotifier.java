package com.peldavik.common.stream;

import com.google.protobuf.Message;
import com.peldavik.common.status.QueueStatistics;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.Cancellable;
import com.peldavik.rpc.RpcCall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Server side of a stream. A subscriber holds at most one open RPC call: the first call of a new
 * subscriber gets the encoder's full response, then each update the subscriber has not seen yet,
 * all as interim responses on that call, which stays open. Updates that arrive while no call is
 * open are queued; a subscriber that misses more than MAX_QUEUED_MESSAGES gets the full response
 * again instead.
 */
public class CredentialNotifier implements StreamRegistry, StreamPublisher {

    private static final int MAX_QUEUED_MESSAGES = 1000;

    private final String name;
    private final ExecutorService executor;
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    private final Object publishLock = new Object();
    private long delivered;

    static final class Subscriber {
        final String id;
        final LeaseMessageEncoder encoder;
        Object context;
        Collection<?> keys;
        RpcCall call;
        boolean needsFull = true;
        final ArrayDeque<Message> queue = new ArrayDeque<>();

        Subscriber(String id, LeaseMessageEncoder encoder) {
            this.id = id;
            this.encoder = encoder;
        }
    }

    public CredentialNotifier(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized int getSubscriberCount() {
        return subscribers.size();
    }

    /** Subscribers, queued updates and delivered responses of this stream. */
    public synchronized QueueStatistics getQueueStats() {
        long queued = 0;
        for (Subscriber subscriber : subscribers.values()) {
            queued += subscriber.queue.size();
        }
        return new QueueStatistics(name + " (" + subscribers.size() + " subscribers)", queued, delivered);
    }

    /** Registers the call as the pending call of subscriber id (a new call replaces the old one). */
    public void subscribe(String id, RpcCall call, LeaseMessageEncoder encoder, Object context) {
        subscribe(id, null, call, encoder, context);
    }

    /** As above; keys (null: all) select the keyed updates the subscriber gets, see LeaseNotifier. */
    protected void subscribe(String id, Collection<?> keys, RpcCall call, LeaseMessageEncoder encoder,
            Object context) {
        Subscriber subscriber;
        RpcCall superseded;
        synchronized (this) {
            subscriber = subscribers.get(id);
            if (subscriber == null || subscriber.encoder != encoder) {
                subscriber = new Subscriber(id, encoder);
                subscribers.put(id, subscriber);
            }
            subscriber.context = context;
            subscriber.keys = keys;
            superseded = subscriber.call;
            subscriber.call = call;
            // Every call (re)subscribes: it starts with the full state.
            subscriber.needsFull = true;
            subscriber.queue.clear();
        }
        if (superseded != null) {
            superseded.sendError(RPC$ErrorType.RETRY, RPC$POSIXErrno.POSIX_ERROR_NONE,
                    "stream " + name + " call superseded by a newer call of " + id);
        }
        final Subscriber s = subscriber;
        call.addCancelListener(new Cancellable() {
            @Override
            public void setTimeoutMs(long timeoutInMs) {
            }

            @Override
            public void cancel() {
                synchronized (CredentialNotifier.this) {
                    if (s.call == call) {
                        s.call = null;
                    }
                }
            }
        });
        scheduleDelivery(subscriber);
    }

    /** Ends a subscription; its pending call fails. */
    public void unsubscribe(String id) {
        Subscriber subscriber;
        synchronized (this) {
            subscriber = subscribers.remove(id);
        }
        if (subscriber != null) {
            fail(subscriber, "unsubscribed");
        }
    }

    /** Works out the update for every subscriber and delivers it. */
    @Override
    public void publish(StreamUpdate update) {
        publishTo(update, null, null);
    }

    /** Resolves the update on the stream's executor and publishes the result. */
    public void publishDeferred(final DeferredUpdate update) {
        executor.execute(() -> publish(update.resolve()));
    }

    /** Publishes to the subscribers whose keys contain key (key null: all) or, if id is set, to it. */
    void publishTo(StreamUpdate update, Object key, String id) {
        synchronized (publishLock) {
            for (Subscriber subscriber : snapshot()) {
                if ((id != null && !id.equals(subscriber.id))
                        || (key != null && (subscriber.keys == null || !subscriber.keys.contains(key)))) {
                    continue;
                }
                Message message;
                try {
                    message = update.evaluate(subscriber.context).getMessage();
                } catch (ErrorResponseException | RuntimeException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Stream %s: update for %s failed, sending full state: %s",
                            name, subscriber.id, e);
                    synchronized (this) {
                        subscriber.queue.clear();
                        subscriber.needsFull = true;
                    }
                    scheduleDelivery(subscriber);
                    continue;
                }
                if (message != null) {
                    synchronized (this) {
                        if (subscriber.queue.size() >= MAX_QUEUED_MESSAGES) {
                            subscriber.queue.clear();
                            subscriber.needsFull = true;
                        } else {
                            subscriber.queue.add(message);
                        }
                    }
                    scheduleDelivery(subscriber);
                }
            }
        }
    }

    /** Ends every subscription; the pending calls fail, so the clients subscribe again. */
    @Override
    public void closeAll() {
        List<Subscriber> closed;
        synchronized (this) {
            closed = new ArrayList<>(subscribers.values());
            subscribers.clear();
        }
        for (Subscriber subscriber : closed) {
            fail(subscriber, "closed");
        }
    }
    void execute(Runnable task) {
        executor.execute(task);
    }

    private synchronized List<Subscriber> snapshot() {
        return new ArrayList<>(subscribers.values());
    }

    private void scheduleDelivery(Subscriber subscriber) {
        executor.execute(() -> deliver(subscriber));
    }

    private void deliver(Subscriber subscriber) {
        RpcCall call;
        Message message = null;
        boolean full;
        synchronized (this) {
            if (subscriber.call == null || subscribers.get(subscriber.id) != subscriber) {
                return;
            }
            full = subscriber.needsFull;
            if (!full) {
                message = subscriber.queue.poll();
                if (message == null) {
                    return;
                }
            } else {
                subscriber.queue.clear();
            }
            call = subscriber.call;
            subscriber.needsFull = false;
            delivered++;
        }
        try {
            if (full) {
                message = subscriber.encoder.buildResponse(subscriber.context);
            }
            call.sendInterimResponse(message);
        } catch (ErrorResponseException e) {
            markFull(subscriber, call);
            call.sendErrorResponse(e.getErrorResponse());
        } catch (RuntimeException e) {
            markFull(subscriber, call);
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Stream %s: could not build the response for %s: %s", name, subscriber.id, e);
            call.sendError(RPC$ErrorType.INTERNAL_SERVER_ERROR, RPC$POSIXErrno.POSIX_ERROR_NONE, e.toString());
        }
    }

    /** The failed call is answered with an error, so it ends. */
    private synchronized void markFull(Subscriber subscriber, RpcCall call) {
        subscriber.needsFull = true;
        if (subscriber.call == call) {
            subscriber.call = null;
        }
    }

    private void fail(Subscriber subscriber, String reason) {
        RpcCall call;
        synchronized (this) {
            call = subscriber.call;
            subscriber.call = null;
        }
        if (call != null) {
            call.sendError(RPC$ErrorType.RETRY, RPC$POSIXErrno.POSIX_ERROR_NONE, "stream " + name + " " + reason);
        }
    }

    @Override
    public String toString() {
        return "stream " + name;
    }
}
