package com.peldavik.db.database;

import java.util.Map;

/** The databases of one device, by name. */
public interface DatabaseCatalog {
    /** Name to database; the values are {@link Database}s. */
    Map<String, ? extends DatabaseHandle> getDatabases();

    Database getDatabase(String name);
}
