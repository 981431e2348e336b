package com.peldavik.data.copyworker;

import com.peldavik.client.JniClient;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One entry in our pool for one client. Requires synchronization, because we need to be able
 * to update it asynchronously.
 */
class ClientEntry {
    final ClientPool pool;

    private final Lock lock;

    /**
     * Both client fields are read and written only while ClientPool holds this entry's lock.
     */
    ReferencedClient client; // we take the reference while we are synchronized
    JniClient rpcClient; // backing client to client, only created at synchronized

    public ClientEntry(ClientPool clientPool) {
        this.pool = clientPool;
        lock = new ReentrantLock();
    }

    public void acquire() {
        lock.lock();
    }

    public void release() {
        lock.unlock();
    }
}
