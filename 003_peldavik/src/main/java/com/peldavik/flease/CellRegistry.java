package com.peldavik.flease;

/** Finds the acceptor that serves a cell. */
interface CellRegistry {

    Acceptor lookup(String cellId);
}
