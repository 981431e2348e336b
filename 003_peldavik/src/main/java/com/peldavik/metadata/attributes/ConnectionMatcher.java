/*
 * The same test as AsyncReplicationSourceFilter, held for a metadata session; the verdict rests
 * only on the connection's type and its deleted flag.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection$Type;

import java.util.function.Predicate;

/**
 * Matches the volume's live asynchronous replication source connection.
 */
class ConnectionMatcher implements Predicate<MRCDATAMODEL$VolumeConnection> {
    private final MetadataSession owner;

    ConnectionMatcher(MetadataSession owner) {
        this.owner = owner;
    }

    @Override
    public boolean test(MRCDATAMODEL$VolumeConnection connection) {
        // A connection of type ASYNC_REPLICATION_SOURCE whose deleted flag is set returns false.
        return connection.getConnectionType() == MRCDATAMODEL$VolumeConnection$Type.ASYNC_REPLICATION_SOURCE
                && !connection.getDeleted();
    }
}
