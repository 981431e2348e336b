/*
 * Hands out device IDs from one counter record kept under a fixed key in the given table. Both the
 * read and the rewrite of that record go through the caller's open transaction. With no counter
 * stored yet, the first call returns 1 and stores 2. Each later call returns the stored value and
 * stores that value plus one.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$DeviceIdCounter;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

public class DeviceIdAllocator {

    public static final long firstDeviceId = 1;
    private static final String nextDeviceIdKey = "NEXT_DEVICE_ID";

    private final Table store;

    public DeviceIdAllocator(final Table store) {
        this.store = store;
    }

    public long allocate(final DatabaseTransaction openTxn) {
        long nextDeviceId = firstDeviceId;
        DIRDATAMODEL$DeviceIdCounter idCounter =
                (DIRDATAMODEL$DeviceIdCounter) store.get(nextDeviceIdKey,
                                                         openTxn);
        if (idCounter != null) {
            nextDeviceId = idCounter.getNextDeviceId();
        } else {
            idCounter = DIRDATAMODEL$DeviceIdCounter
                    .newBuilder()
                    .build();
        }

        // The stored value is always one past the ID being returned, so the next call hands out
        // the following number.
        store.put(nextDeviceIdKey,
                  idCounter.toBuilder()
                          .setNextDeviceId(nextDeviceId + 1)
                          .build(),
                  openTxn);
        return nextDeviceId;
    }
}
