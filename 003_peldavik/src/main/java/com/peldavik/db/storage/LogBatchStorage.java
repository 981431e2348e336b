package com.peldavik.db.storage;

/** Where a log batch is kept while it is written and replicated. */
public interface LogBatchStorage {
}
