package com.peldavik.common.stream;

import com.peldavik.rpc.RpcCall;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * A stream whose subscribers name the keys they follow (e.g. device ids, service UUIDs): keyed
 * updates reach only the subscribers of that key.
 */
public class LeaseNotifier extends CredentialNotifier {

    public LeaseNotifier(String name, ExecutorService executor) {
        super(name, executor);
    }

    @Override
    public void subscribe(String id, Collection<?> keys, RpcCall call, LeaseMessageEncoder encoder,
            Object context) {
        super.subscribe(id, keys, call, encoder, context);
    }

    /** Publishes to the subscribers that follow key. */
    public void publish(Object key, StreamUpdate update) {
        publishTo(update, key, null);
    }

    /** Publishes to one subscriber. */
    public void send(String id, StreamUpdate update) {
        publishTo(update, null, id);
    }
}
