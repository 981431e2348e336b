package com.peldavik.flease.timer;

import com.google.protobuf.ByteString;

/** Told that the acceptor of a remote node restarted (a new instance of it answered for a cell). */
public interface CellUpdater {

    void applyUpdate(ByteString cellId, String remoteEntityId, long remoteInstanceId);
}
