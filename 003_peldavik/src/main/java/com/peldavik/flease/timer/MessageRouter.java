package com.peldavik.flease.timer;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.FleaseMessage;

/** Hands messages of the local node to its acceptor. */
public interface MessageRouter {

    void route(FleaseMessage event);

    /** A message of the cell carrying its acceptor state. */
    FleaseMessage createMessage(ByteString key);
}
