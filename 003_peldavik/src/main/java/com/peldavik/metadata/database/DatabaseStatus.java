package com.peldavik.metadata.database;

/**
 * Life cycle of a volume's database on a device: not yet created, being opened (log replay),
 * ready for reads and writes, closed.
 */
public enum DatabaseStatus {
    NOT_EXISTING,
    OPENING,
    READY,
    CLOSED
}
