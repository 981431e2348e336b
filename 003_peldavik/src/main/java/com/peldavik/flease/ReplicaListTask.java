package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.List;

/** Changes the acceptors of a cell's proposer, on the flease thread. */
class ReplicaListTask extends FleaseTask {
    final ByteString key;
    final List replicas;

    ReplicaListTask(FleaseThread flease, ByteString key, List replicas) {
        super(flease);
        this.key = key;
        this.replicas = replicas;
    }

    @Override
    public void run() {
        flease.acceptor.updateReplicaList(key, replicas);
    }
}
