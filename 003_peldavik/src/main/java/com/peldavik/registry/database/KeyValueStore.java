package com.peldavik.registry.database;

import com.google.common.base.Predicate;
import com.google.protobuf.Message;

import java.util.List;

/**
 * A table of protobuf records keyed by string, as the record stores see it.
 */
public interface KeyValueStore {
    Message get(String key);

    void put(String key, Message value);

    void delete(String key);

    List getAll();

    List filter(Predicate predicate);

    DatabaseTransaction beginTransaction();

    Message getInTransaction(String key, Transaction transaction);

    void putInTransaction(String key, Message value, Transaction transaction);

    void deleteInTransaction(String key, Transaction transaction);
}
