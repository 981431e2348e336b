package com.peldavik.flease.proposer;

import com.google.protobuf.ByteString;

/** The proposer side of a flease cell: the local node competing for the cell's lease. */
public interface Proposer {

    ByteString getCellId();
}
