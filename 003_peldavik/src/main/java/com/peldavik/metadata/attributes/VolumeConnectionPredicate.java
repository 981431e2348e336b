/*
 * Filters volume connections, accepting only those whose connection type is async replication
 * source, so it can be handed to stream filters or any other Predicate consumer.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL$VolumeConnection$Type;

import java.util.function.Predicate;

class VolumeConnectionPredicate implements  Predicate<MRCDATAMODEL$VolumeConnection> {

    final MetadataSession volumeQuery;

    VolumeConnectionPredicate(MetadataSession volumeQuery) {
        this.volumeQuery = volumeQuery;
    }

    /** 
     * Returns true if the connection is an outgoing async replication connection.
     */
    public boolean isAsyncReplicationSource(
            MRCDATAMODEL$VolumeConnection connection) {
        if (connection.getConnectionType() != MRCDATAMODEL$VolumeConnection$Type.ASYNC_REPLICATION_SOURCE) {
            return false;
        }
        
        return true;
    }

    @Override
    public boolean test(MRCDATAMODEL$VolumeConnection t) {
        // Delegates to the named check so direct callers and Predicate users get the same answer.
        return isAsyncReplicationSource(t);
    }
}
