package com.peldavik.db.transaction;

/** How a transaction is run. */
public enum TransactionMode {
    /**
     * Reads and writes on the primary replica; the commit fails with a TransactionAbortException if
     * another transaction changed a key it writes after it began.
     */
    ISOLATED_RW_PRIMARY,
}
