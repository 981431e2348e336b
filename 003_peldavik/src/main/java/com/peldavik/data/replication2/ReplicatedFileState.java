/*
 * Merges the per-replica states reported for one file into a single view, then derives for each
 * replica the update messages that bring it up to that view. The merging constructor picks one
 * truncate log and takes maxima of epochs, lock versions, object versions and EC state. It then
 * drops objects that a truncate cut off, counts votes for the primary epoch, and raises that epoch
 * above any epoch found in a version. toInitializationState and toResetState compare one replica's
 * state with the merged fields and fill in only what it lacks; both use buildEcStateUpdate for the
 * EC part. The other two constructors take given values without merging.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedEcState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** State of a replicated file, merged from the states of its replicas. */
public class ReplicatedFileState {
    /**
     * Incremented each time the merging constructor raises primaryEpoch because a data or lock
     * version carried an epoch at or above it; both corrections can count for one file.
     */
    private static final Counter2 invalidPrimaryEpochMetric = new Counter2(
            "/data/replication/invalid_primary_epoch_corrected",
            Metrics$MetricDescription$Unit.NO_UNIT, "number of times a primary epoch had to be corrected "
            + "from file state");

    /**
     * Highest known version and commit id per object number, ordered by object number.
     */
    private final SortedMap<Long, ObjectVersion> objectVersions;

    /**
     * Records ordered by strictly increasing version with non-decreasing truncate epoch, as
     * enforced in selectTruncateLog.
     */
    private List<STORAGESERVICEREPLICATION$TruncateRecord> truncateLog;
    private long truncateEpoch;
    private int primaryEpoch;
    /**
     * Number of replicas whose reported primary epoch equals primaryEpoch; reset to 0 when
     * primaryEpoch is corrected, and left at 0 by the non-merging constructors.
     */
    private int primaryEpochVotes;
    private boolean authoritative;
    private STORAGESERVICEREPLICATION$ReplicatedFileLockList locks;

    private long ecCommitId;
    private boolean ecDirty;
    private boolean ecAllowRepairOnly;

    private boolean frozen;

    /**
     * Takes the given map and list as they are, without copying them; authoritative stays false
     * and primaryEpochVotes stays 0.
     */
    ReplicatedFileState(
            int primaryEpoch,
            SortedMap<Long, ObjectVersion> objectVersions,
            List<STORAGESERVICEREPLICATION$TruncateRecord> truncateLog,
            long truncateEpoch, long ecCommitId, boolean ecDirty,
            boolean ecAllowRepairOnly,
            boolean frozen,
            STORAGESERVICEREPLICATION$ReplicatedFileLockList locks) {
        this.primaryEpoch = primaryEpoch;
        this.locks = locks;
        this.objectVersions = objectVersions;
        this.truncateLog = truncateLog;
        this.truncateEpoch = truncateEpoch;
        this.ecCommitId = ecCommitId;
        this.ecDirty = ecDirty;
        this.ecAllowRepairOnly = ecAllowRepairOnly;
        this.frozen = frozen;
    }

    public ReplicatedFileState(
            ReplicatedFileState2 f,
            int primaryEpoch,
            STORAGESERVICEREPLICATION$ReplicatedFileLockList locks) {
        // The object versions go into a new TreeMap, so this state does not hold f's map instance;
        // the truncate log is taken as f returns it.
        this(primaryEpoch, new TreeMap<Long, ObjectVersion>(f.getObjectVersions
                ()), f.getTruncateLog(), f.getTruncateEpoch(),
                f.getCommitId(), f.isDirty(), f.isAllowRepairOnly(),
                f.isFrozen(), locks);
    }

    /**
     * Merging constructor; only the values of fileStates are read, never the keys.
     */
    public ReplicatedFileState(String fileId,
            ArrayMap<?, STORAGESERVICEREPLICATION$ReplicaState> fileStates,
            boolean authoritative) {
        objectVersions = new TreeMap<Long, ObjectVersion>();

        long maxLockVersion = 0;
        long maxVersion = 0;

        truncateLog  = selectTruncateLog(fileStates);
        // With an empty merged truncate log this block is skipped, and authoritative stays false
        // even when it was requested.
        if (!truncateLog.isEmpty()) {
            STORAGESERVICEREPLICATION$TruncateRecord truncateRecord =
                    truncateLog.get(truncateLog.size()-1);
            maxVersion = truncateRecord.getVersion();
            truncateEpoch = truncateRecord.getTruncateEpoch();

            this.authoritative = authoritative;
            // Authority holds only if every replica's last truncate version equals the merged
            // log's last version; one differing replica clears it.
            if (authoritative) {
                for (STORAGESERVICEREPLICATION$ReplicaState rs : fileStates
                        .valueCollection()) {
                    long states = ReplicatedFileState2
                            .getLastTruncateVersion(rs.getTruncateLogList());
                    if (states != truncateRecord.getVersion()) {
                        this.authoritative = false;
                        break;
                    }
                }
            }

        }
        for (STORAGESERVICEREPLICATION$ReplicaState fileState : fileStates
                .valueCollection()) {
            // truncateEpoch becomes the maximum over all replicas and can exceed the epoch of the
            // last record set above.
            truncateEpoch = Math.max(truncateEpoch, fileState
                    .getTruncateEpoch());
            // The maximum is computed as a long and narrowed to int.
            primaryEpoch = (int) Math.max(primaryEpoch, fileState
                    .getPrimaryEpoch());

            // A replica without locks counts as version 0, and only a strictly higher version
            // replaces locks, so locks stays null when every version is 0.
            final long version = fileState.hasLocks() ? fileState.getLocks()
                    .getVersion() : 0;
            if (version > maxLockVersion) {
                maxLockVersion = version;
                locks = fileState.getLocks();
            }
            for (STORAGESERVICEREPLICATION$ObjectVersion osv : fileState
                    .getObjectVersionsList()) {
                final ObjectVersion existingOSV = objectVersions.get(osv
                        .getObjectNumber());
                long existingVersion = existingOSV == null ? 0 :
                        existingOSV.version;
                // Only a strictly newer version replaces an entry, so on equal versions the first
                // replica's commit id is kept.
                if (existingVersion < osv.getObjectVersion()) {
                    maxVersion = Math.max(maxVersion, osv.getObjectVersion());

                    objectVersions.put(osv.getObjectNumber(), new ObjectVersion(
                            osv.getObjectVersion(),
                            osv.getObjectCommitId()));
                }
            }

            if (fileState.hasReplicatedEcState()) {
                // A higher commit id replaces the whole EC state; an equal one can only set dirty
                // and take that replica's allowRepairOnly. Because ecCommitId starts at 0, a dirty
                // replica with commit id 0 also sets ecDirty.
                if (fileState.getReplicatedEcState().getCommitId() >
                        ecCommitId) {
                    ecCommitId = fileState.getReplicatedEcState().getCommitId();
                    ecDirty = fileState.getReplicatedEcState().getDirty();
                    ecAllowRepairOnly = fileState.getReplicatedEcState()
                            .getAllowRepairOnly();
                } else if (ecCommitId == fileState.getReplicatedEcState()
                        .getCommitId() && fileState.getReplicatedEcState()
                        .getDirty()) {
                    ecDirty = true;
                    ecAllowRepairOnly = fileState.getReplicatedEcState()
                            .getAllowRepairOnly();
                }
            }

            frozen |= fileState.getFrozen();
        }

        // Each object is checked against the truncate records in log order. An object at or below
        // a record's last object number survives that record; an object beyond it is removed if
        // its version is lower than the record's version. Example: a record with last object 3 and
        // version 10 drops object 5 at version 7 but keeps object 5 at version 12.
        for (Iterator<Map.Entry<Long, ObjectVersion>> i = objectVersions
                .entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Long, ObjectVersion> o = i.next();
            for (STORAGESERVICEREPLICATION$TruncateRecord auth : truncateLog) {
                if (o.getKey() < auth.getLastObjectNumber()) {
                    continue;
                }
                if (o.getKey() == auth.getLastObjectNumber()) {
                    // At the record's last object number the object's version is expected to be at
                    // least the truncate version; this is only asserted, never removed.
                    assert auth.getVersion() <= o.getValue().version :
                            "Unexpected object version " + o.getValue()
                                    .version
                            + " for truncate " + auth;
                    continue;
                }
                if (o.getValue().version < auth.getVersion()) {
                    i.remove();
                    break;
                }
            }
        }

        primaryEpochVotes = 0;
        for (STORAGESERVICEREPLICATION$ReplicaState fileState : fileStates
                .valueCollection()) {
            if (fileState.getPrimaryEpoch() == primaryEpoch) {
                primaryEpochVotes++;
            }
        }

        // If the highest data version carries an epoch at or above primaryEpoch, primaryEpoch
        // becomes that epoch plus one (unless EpochCounter reports it exhausted) and the votes
        // drop to 0. Example: primaryEpoch 4 and epoch 5 in maxVersion give primaryEpoch 6 with 0
        // votes.
        if (EpochCounter.extractEpoch(maxVersion) >= primaryEpoch) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Corrected file primary state: "
                            + "version > primary epoch "
                            + "(f:%s v_max:%d pe:%d).",
                    fileId, EpochCounter.extractEpoch(maxVersion), primaryEpoch);
            invalidPrimaryEpochMetric.increment();
            primaryEpoch = EpochCounter.extractEpoch(maxVersion);
            if (!EpochCounter.isExhausted(primaryEpoch)) {
                primaryEpoch++;
            }
            primaryEpochVotes = 0;
        }

        // The same correction for the highest lock-list version runs after the data check, so it
        // compares against the possibly raised epoch.
        if (EpochCounter.extractEpoch(maxLockVersion) >= primaryEpoch) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Corrected file primary state: "
                            + "lock_list_version > primary epoch "
                            + "(f:%s v_lock:%d pe:%d).",
                    fileId, EpochCounter.extractEpoch(maxLockVersion), primaryEpoch);
            invalidPrimaryEpochMetric.increment();
            primaryEpoch = EpochCounter.extractEpoch(maxLockVersion);
            if (!EpochCounter.isExhausted(primaryEpoch)) {
                primaryEpoch++;
            }
            primaryEpochVotes = 0;
        }
    }

    /**
     * Chooses the replica truncate log whose last version is highest, preferring the longer log on
     * a tie, and checks its ordering. The choice starts as an empty list and stays empty unless
     * some replica's log ends above 0 or is longer at 0.
     */
    private static List<STORAGESERVICEREPLICATION$TruncateRecord>
    selectTruncateLog(
            ArrayMap<?, STORAGESERVICEREPLICATION$ReplicaState>
                    fileStates) {
        long maxTruncateVersion = 0;
        List<STORAGESERVICEREPLICATION$TruncateRecord> truncateLog =
                Collections.emptyList();

        for (STORAGESERVICEREPLICATION$ReplicaState fileState : fileStates
                .valueCollection()) {
            long truncateVersion = ReplicatedFileState2
                    .getLastTruncateVersion(
                    fileState.getTruncateLogList());
            if (truncateVersion > maxTruncateVersion) {
                maxTruncateVersion = truncateVersion;
                truncateLog = fileState.getTruncateLogList();
            } else if (truncateVersion == maxTruncateVersion
                    && truncateLog.size() < fileState.getTruncateLogCount()) {
                // same last version: prefer the longer truncate log
                truncateLog = fileState.getTruncateLogList();
            }
        }

        // sanity check
        {
            long currentEpoch = 0;
            long currentVersion = 0;

            for (STORAGESERVICEREPLICATION$TruncateRecord tr : truncateLog) {
                // A log whose epochs decrease or whose versions fail to increase strictly makes
                // Preconditions throw IllegalArgumentException, which aborts the merging
                // constructor; for example versions 3 then 3 fail, as do epochs 2 then 1.
                Preconditions.checkArgument(currentEpoch <= tr.getTruncateEpoch(),
                        "invalid authoritative truncate log (epoch ordering): "
                                + "%s", truncateLog);
                currentEpoch = tr.getTruncateEpoch();

                Preconditions.checkArgument(currentVersion < tr.getVersion(),
                        "invalid authoritative truncate log (version ordering)"
                                + ": %s", truncateLog);
                currentVersion = tr.getVersion();
            }
        }
        return truncateLog;
    }

    /**
     * Builds the update for a backup being initialized: each field is set only where fileState is
     * behind the merged state, except the truncate log, which is always sent in full. Requires a
     * positive primaryEpoch, checked only by assertion.
     */
    public STORAGESERVICEREPLICATION$BackupInitializationState toInitializationState(
            STORAGESERVICEREPLICATION$ReplicaState fileState) {
        assert primaryEpoch > 0;

        STORAGESERVICEREPLICATION$BackupInitializationState$Builder b =
                STORAGESERVICEREPLICATION$BackupInitializationState.newBuilder();

        if (fileState.getPrimaryEpoch() < primaryEpoch) {
            b.setPrimaryEpoch(primaryEpoch);
        }
        if (fileState.getTruncateEpoch() < truncateEpoch) {
            b.setTruncateEpoch(truncateEpoch);
        }

        b.addAllTruncateLog(truncateLog);

        // A replica without locks reads as version 0 through the protobuf default instance, so any
        // merged lock list with a higher version is sent.
        if (locks != null && locks.getVersion() >
                fileState.getLocks().getVersion()) {
            b.setLocks(locks);
        }

        STORAGESERVICEREPLICATION$ReplicatedEcState ecState =
                buildEcStateUpdate
                        (fileState);
        if (ecState != null) {
            b.setReplicatedEcState(ecState);
        }

        // Freezing only propagates one way: a frozen merged state freezes the replica, but nothing
        // here ever unfreezes it.
        if (frozen && !fileState.getFrozen()) {
            b.setFreeze(true);
        }

        return b.build();
    }

    /**
     * Builds the update for resetting a backup. Epochs and locks are sent only where fileState is
     * behind, and the truncate log only when the replica missed a truncate. Every object whose
     * local version is older than the merged one is listed as missing, with the merged version.
     */
    public STORAGESERVICEREPLICATION$BackupResetState toResetState(
            STORAGESERVICEREPLICATION$ReplicaState fileState) {
        assert fileState != null;
        assert primaryEpoch > 0;

        STORAGESERVICEREPLICATION$BackupResetState$Builder b =
                STORAGESERVICEREPLICATION$BackupResetState.newBuilder();

        if (fileState.getTruncateEpoch() < truncateEpoch) {
            b.setTruncateEpoch(truncateEpoch);
        }

        if (fileState.getPrimaryEpoch() < primaryEpoch) {
            b.setPrimaryEpoch(primaryEpoch);
        }

        if (locks != null && locks.getVersion() > fileState.getLocks()
                .getVersion()) {
            b.setLocks(locks);
        }

        // last truncate known locally and last truncate of the merged log
        long lastValidLocalTruncate = 0;
        if (!fileState.getTruncateLogList().isEmpty()) {
            lastValidLocalTruncate = fileState.getTruncateLogList().get(fileState
                    .getTruncateLogCount() - 1).getVersion();
        }

        long lastValidTruncate = 0;
        if (!truncateLog.isEmpty()) {
            lastValidTruncate = truncateLog.get(truncateLog.size() - 1)
                    .getVersion();
        }

        Map<Long, Long> fileVersions =
                toObjectVersionMap(fileState.getObjectVersionsList());

        // The replica missed at least one truncate. Among the truncates newer than its last one,
        // the record with the smallest file size decides which local objects still count; on a tie
        // the earlier record is kept. Example: local last truncate 5 with merged records 8 (size
        // 100, last object 2) and 9 (size 300, last object 6) selects record 8.
        if (lastValidLocalTruncate < lastValidTruncate) {
            b.addAllTruncateLog(truncateLog);

            // the local replica missed truncates: find the smallest one
            // newer than its last known truncate
            long fileSize = Long.MAX_VALUE;
            STORAGESERVICEREPLICATION$TruncateRecord lastValid = null;
            for (STORAGESERVICEREPLICATION$TruncateRecord tlog : truncateLog) {
                if (tlog.getVersion() <= lastValidLocalTruncate) {
                    continue;
                }

                if (tlog.getFileSizeInBytes() < fileSize) {
                    fileSize = tlog.getFileSizeInBytes();
                    lastValid = tlog;
                }
            }

            // cleanup, ignoring all objects outside of that range
            for (Iterator<Map.Entry<Long, Long>> i = fileVersions.entrySet()
                    .iterator(); i.hasNext(); ) {
                Map.Entry<Long, Long> v = i.next();
                // Removing local entries beyond the selected record's last object makes the loop
                // below treat them as version 0, so they are reported missing whenever the merged
                // state holds them.
                if (v.getKey() > lastValid.getLastObjectNumber()) {
                    i.remove();
                }
            }
        }

        // report objects whose local version is older than the merged one
        for (Map.Entry<Long, ObjectVersion> e : objectVersions.entrySet()) {
            // Objects absent locally default to version 0, so any merged object with a positive
            // version is reported.
            long version = fileVersions.getOrDefault(e.getKey(), 0l);
            if (version < e.getValue().version) {
                b.addMissingObjects(STORAGESERVICEREPLICATION$ObjectVersion
                        .newBuilder()
                        .setObjectNumber(e.getKey())
                        .setObjectVersion(e.getValue().version)
                        .build());
            }
        }

        STORAGESERVICEREPLICATION$ReplicatedEcState ecState =
                buildEcStateUpdate
                        (fileState);
        if (ecState != null) {
            b.setReplicatedEcState(ecState);
        }

        if (frozen && !fileState.getFrozen()) {
            b.setFreeze(true);
        }

        return b.build();
    }

    /** whether authority was requested and all replicas end their truncate
     * log at the same version */
    boolean isAuthoritative() {
        return authoritative;
    }

    public int getPrimaryEpoch() {
        return primaryEpoch;
    }

    public int getPrimaryEpochVotes() {
        return primaryEpochVotes;
    }

    public boolean hasPrimaryEpoch() {
        return primaryEpoch > 0;
    }

    STORAGESERVICEREPLICATION$ReplicatedFileLockList getLocks() {
        return locks;
    }

    ObjectVersion getObjectVersion(long objectNo) {
        return objectVersions.get(objectNo);
    }

    long getTruncateEpoch() {
        return truncateEpoch;
    }

    List<STORAGESERVICEREPLICATION$TruncateRecord> getTruncateLog() {
        return truncateLog;
    }

    /**
     * Returns the EC state to send to fileState, or null when it needs none. If the merged state
     * has a commit id or is dirty, the replica is up to date when its commit id is higher, or
     * equal with the replica dirty or the merged state clean; then at most allowRepairOnly is
     * raised. Example: merged commit 7 dirty with replica commit 7 clean is behind, so {7, dirty}
     * is sent in full. allowRepairOnly is only ever raised, never cleared.
     */
    STORAGESERVICEREPLICATION$ReplicatedEcState buildEcStateUpdate
            (STORAGESERVICEREPLICATION$ReplicaState fileState) {
        if (ecCommitId > 0 || ecDirty) {
            if (fileState.hasReplicatedEcState() && fileState
                    .getReplicatedEcState().getCommitId() >= ecCommitId && (
                    fileState.getReplicatedEcState().getCommitId() !=
                            ecCommitId || fileState.getReplicatedEcState().getDirty() || !ecDirty)) {
                if (ecAllowRepairOnly && !fileState.getReplicatedEcState()
                        .getAllowRepairOnly()) {
                    return fileState.getReplicatedEcState()
                            .toBuilder().setAllowRepairOnly
                                    (true).build();
                }
                return null;
            }
            return STORAGESERVICEREPLICATION$ReplicatedEcState.newBuilder()
                    .setCommitId(ecCommitId)
                    .setDirty(ecDirty)
                    .setAllowRepairOnly(ecAllowRepairOnly)
                    .build();
        } else if (ecAllowRepairOnly && !fileState.hasReplicatedEcState()) {
            // With no merged commit id or dirty flag, a replica without EC state receives only the
            // allowRepairOnly flag.
            return STORAGESERVICEREPLICATION$ReplicatedEcState.newBuilder()
                    .setAllowRepairOnly(true)
                    .build();
        } else if (ecAllowRepairOnly && !fileState.getReplicatedEcState()
                .getAllowRepairOnly()) {
            return fileState.getReplicatedEcState()
                    .toBuilder().setAllowRepairOnly
                            (true).build();
        }
        return null;
    }


    /**
     * Maps object number to version; if an object number appears twice, the later entry wins.
     */
    private static Map<Long, Long> toObjectVersionMap(
            List<STORAGESERVICEREPLICATION$ObjectVersion> osv) {

        Map<Long, Long> result = new TreeMap<>();

        for (STORAGESERVICEREPLICATION$ObjectVersion entry : osv) {
            result.put(entry.getObjectNumber(), entry.getObjectVersion());
        }

        return result;
    }

    @Override
    public String toString() {
        // Produces TLog={{record}...} OVs={number=version (commitId),...}, showing the commit id
        // only when it is positive.
        final StringBuilder s = new StringBuilder("TLog={");
        for (STORAGESERVICEREPLICATION$TruncateRecord t : truncateLog) {
            s.append("{").append(TextFormat.shortDebugString(t)).append("}");
        }
        s.append("} OVs={");
        for (Map.Entry<Long, ObjectVersion> e : objectVersions.entrySet()) {
            s.append(e.getKey()).append("=").append(e.getValue().version);
            if (e.getValue().commitId > 0) {
                s.append(" (").append(e.getValue().commitId).append(")");
            }
            s.append(",");
        }
        s.append("}");
        return s.toString();
    }
}
