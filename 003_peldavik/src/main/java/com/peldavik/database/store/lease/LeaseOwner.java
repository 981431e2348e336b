package com.peldavik.database.store.lease;

import com.peldavik.db.stats.locking.LockHolder;

/** The party a file lease is held for. */
public interface LeaseOwner extends LockHolder {
}
