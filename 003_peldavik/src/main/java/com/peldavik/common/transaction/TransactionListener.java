package com.peldavik.common.transaction;

import com.peldavik.registry.database.Transaction;

import java.util.Collection;

/** Told about every transaction the registry database commits. */
public interface TransactionListener {

    /** txnId is the committed transaction's sequence number, changes what it wrote. */
    void onTransactionCommitted(long txnId, Collection changes, Transaction txn);
}
