package com.peldavik.db.database;

/** A handle on one database of a catalog; every {@link Database} is one. */
public interface DatabaseHandle {
    String getName();
}
