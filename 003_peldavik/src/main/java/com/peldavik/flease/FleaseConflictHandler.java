package com.peldavik.flease;

import com.google.protobuf.ByteString;

/**
 * Told when an acceptor sees a message from a newer view of a cell than its own.
 */
public interface FleaseConflictHandler {

    void onConflict(ByteString cellId, int viewId, FleaseEndpoint sender);
}
