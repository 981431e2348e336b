/*
 * A FleaseTransport that puts every cell in partition 0 and discards every delivery; FleaseReplica
 * shares one instance.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseEndpoint;
import com.peldavik.flease.FleaseTransport;

class NoOpStatusListener implements FleaseTransport {

    @Override
    public int partitionOf(ByteString request) {
        return 0;
    }

    @Override
    public void deliver(ByteString cellId, int partitionNo, FleaseEndpoint leaseStateChanged) {
        // no-op
    }

}
