package com.peldavik.flease;

import com.peldavik.foundation.TimeSync;

/**
 * The identity of this acceptor incarnation. Acceptor state is kept in memory only, so each start
 * is a new instance, numbered by its start time.
 */
class AcceptorDatabase {
    private final String owner;
    private final long instanceId;

    AcceptorDatabase(FleaseConfig config, String name) {
        this.owner = config.getOwner() + "/" + name;
        this.instanceId = TimeSync.getMillis();
    }

    long getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return owner + "#" + instanceId;
    }
}
