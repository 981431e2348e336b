package com.peldavik.replication;

import com.google.protobuf.Message;

/** Receives the response of each replica a request was sent to. */
public interface ResponseCollector {
    void addReplicaResponse(int index, DeviceId deviceId, Message response);
}
