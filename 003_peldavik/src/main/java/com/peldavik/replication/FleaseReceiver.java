package com.peldavik.replication;

import com.peldavik.proto.DBFLEASE$FleaseRequest;

/** Takes the lease messages addressed to a replica device. */
public interface FleaseReceiver {
    void receive(DBFLEASE$FleaseRequest message);
}
