package com.peldavik.flease;

/** A cell as seen by tasks queued for it: its id and where its acceptor is found. */
class CellClient {
    final String cellId;
    final CellRegistry registry;

    CellClient(String cellId, CellRegistry registry) {
        this.cellId = cellId;
        this.registry = registry;
    }
}
