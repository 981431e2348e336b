/*
 * Log entry recording that a replica joined a replica set; it carries the added replica's UUID,
 * while the new set and its version live in the ReplicaChangeLogEntry base. It is built either
 * directly from the new set or, through LogEntry.read, from a parsed log record whose set, version
 * and UUID it copies. On serialization writeFields packs UUID, version and set into a
 * ReplicaAddLogRecord stored as message field 8.
 */
package com.peldavik.db.log.entry;

import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.proto.DBDATAMODEL$ReplicaAddLogRecord;

public class ReplicaAddLogEntry extends ReplicaChangeLogEntry {
    private final String replicaUuid;

    public ReplicaAddLogEntry(String name, long primaryDeviceId, ReplicaSet newReplicaSet, String replicaUuid) {
        super(name, primaryDeviceId, newReplicaSet);
        this.replicaUuid = replicaUuid;
        // Checked only with assertions enabled: the UUID must parse as a long, or Long.parseLong
        // throws, and the new set must already include the added replica.
        assert newReplicaSet.containsReplica(Long.parseLong(replicaUuid));
    }

    protected ReplicaAddLogEntry(DBDATAMODEL$LogEntry e, ReplicaRequestFactory replicaRequestFactory) {
        super(e, e.getReplicaAddRecord().getNewReplicaSet(),
                e.getReplicaAddRecord().getVersion(), replicaRequestFactory);

        DBDATAMODEL$ReplicaAddLogRecord record = e.getReplicaAddRecord();
        replicaUuid = record.getReplicaUuid();

        // Sanity check: If replica set is included in the log then it must contain the
        // newly added replica
        if (record.hasNewReplicaSet()) {
            // The version handed to the base constructor comes from the record, so it must agree
            // with the embedded set's own version.
            assert version == replicaSet.getVersion();
            assert replicaSet.containsReplica(Long.parseLong(replicaUuid));
        }
    }

    public String getReplicaUuid() {
        return replicaUuid;
    }

    @Override
    public boolean matchesAddedReplica(String replicaUuid) {
        // Exact string comparison; a null argument yields false.
        return this.replicaUuid.equals(replicaUuid);
    }

    @Override
    public boolean matchesRemovedReplica(String replicaUuid) {
        // An add entry never names a removed replica.
        return false;
    }

    @Override
    public String getReplicaId() {
        return replicaUuid;
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.REPLICA_ADD;
    }

    @Override
    public String toString() {
        return super.toString() + "/+d:" + replicaUuid + ",v=" + version
                + ",=" + replicaSet;
    }

    @Override
    public String describe() {
        return super.describe() + "/+d:" + replicaUuid + ",v=" + version
                + ",=" + replicaSet;
    }

    @Override
    protected void writeFields() {
        DBDATAMODEL$ReplicaAddLogRecord replicaAdd =
            DBDATAMODEL$ReplicaAddLogRecord.newBuilder()
                .setReplicaUuid(replicaUuid)
                .setVersion(version)
                .setNewReplicaSet(replicaSet.toProto())
                .build();
        // Written after the base fields 1, 10 and 12 that preSerializePayload adds before calling
        // writeFields.
        messageBuilder.addField(8,
                replicaAdd);
    }
}
