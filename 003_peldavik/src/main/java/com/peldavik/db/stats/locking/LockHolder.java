package com.peldavik.db.stats.locking;

/** The party a file lock is held for; locks are released when it goes away. */
public interface LockHolder {
}
