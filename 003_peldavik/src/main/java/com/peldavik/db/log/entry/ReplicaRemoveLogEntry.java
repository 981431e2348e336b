/*
 * Log entry recording that a replica left a replica set; it carries the removed replica's UUID,
 * while the new set and its version live in the ReplicaChangeLogEntry base. It is built either
 * directly from the new set or, through LogEntry.read, from a parsed log record whose set, version
 * and UUID it copies. On serialization writeFields packs UUID, version and set into a
 * ReplicaRemoveLogRecord stored as message field 9.
 */
package com.peldavik.db.log.entry;

import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.proto.DBDATAMODEL$ReplicaRemoveLogRecord;

public class ReplicaRemoveLogEntry extends ReplicaChangeLogEntry {
    private final String replicaUuid;

    public ReplicaRemoveLogEntry(String name, long primaryDeviceId, ReplicaSet newReplicaSet, String replicaUuid) {
        super(name, primaryDeviceId, newReplicaSet);
        this.replicaUuid = replicaUuid;
        // Checked only with assertions enabled: the UUID must parse as a long, or Long.parseLong
        // throws, and the new set must no longer contain the removed replica.
        assert !newReplicaSet.containsReplica(Long.parseLong(replicaUuid));
    }

    protected ReplicaRemoveLogEntry(DBDATAMODEL$LogEntry e, ReplicaRequestFactory replicaRequestFactory) {
        super(e, e.getReplicaRemoveRecord().getNewReplicaSet(), e.getReplicaRemoveRecord().getVersion(), replicaRequestFactory);

        DBDATAMODEL$ReplicaRemoveLogRecord record = e.getReplicaRemoveRecord();
        replicaUuid = record.getReplicaUuid();

        // Sanity check: If replica set is included in the log then it must not contain the
        // removed replica
        if (record.hasNewReplicaSet()) {
            // The version handed to the base constructor comes from the record, so it must agree
            // with the embedded set's own version.
            assert version == replicaSet.getVersion();
            assert !replicaSet.containsReplica(Long.parseLong(replicaUuid));
        }
    }

    public String getReplicaUuid() {
        return replicaUuid;
    }

    @Override
    public boolean matchesAddedReplica(String replicaUuid) {
        // A remove entry never names an added replica.
        return false;
    }

    @Override
    public boolean matchesRemovedReplica(String replicaUuid) {
        // Exact string comparison; a null argument yields false.
        return this.replicaUuid.equals(replicaUuid);
    }

    @Override
    public String getReplicaId() {
        return replicaUuid;
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.REPLICA_REMOVE;
    }

    @Override
    public String toString() {
        return super.toString() + "/-d:" + replicaUuid + ",v=" + version
                + ",=" + replicaSet;
    }

    @Override
    public String describe() {
        return super.describe() + "/-d:" + replicaUuid + ",v=" + version
                + ",=" + replicaSet;
    }

    @Override
    protected void writeFields() {
        DBDATAMODEL$ReplicaRemoveLogRecord replicaRemove =
            DBDATAMODEL$ReplicaRemoveLogRecord.newBuilder()
                .setReplicaUuid(replicaUuid)
                .setVersion(version)
                .setNewReplicaSet(replicaSet.toProto())
                .build();
        // Written after the base fields 1, 10 and 12 that preSerializePayload adds before calling
        // writeFields.
        messageBuilder.addField(9,
                replicaRemove);
    }
}
