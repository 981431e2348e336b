package com.peldavik.data.replication2;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedEcState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord$Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Representation of the state of one replicated file.
 *
 * The modification methods are NOT thread safe and caller must ensure proper
 * synchronization. The getter methods might be called concurrently from
 * other threads. Methods that read several internal fields check the
 * modification counter, so if the state is changed while they access
 * internal fields, a ConcurrentModificationException is thrown.
 */
public class ReplicatedFileState2 {
    /**
     * Sentinel for expectedFileSize in commitStripe that skips the file size check.
     */
    public static final long NONE = -1;

    /**
     * Maps object number (Long) to ObjectVersion, sorted ascending, so the last key is the file's
     * last object. An object without an entry reads as version 0 and commit ID 0.
     */
    private final ConcurrentNavigableMap objectVersions;
    /**
     * An AtomicLong so applyObjectWrite can raise the size by compare-and-set while readers still
     * get a single consistent value.
     */
    private final AtomicLong fileSize;
    /**
     * This class never edits the list in place; it replaces it as a whole, so a reader holding the
     * old reference keeps a stable list. Records are ordered by ascending version.
     */
    volatile List truncateLog;

    /** The number of bytes in a storage object. It is constant for the file */
    private final long objectSize;
    /** The number of objects in a stripe. It is constant for the file */
    private final long stripeObjectCount;
    // Local states:
    private volatile long truncateEpoch;
    private volatile long commitId;
    private volatile boolean dirty;
    private volatile boolean allowRepairOnly;

    /**
     * Only freeze sets this; nothing here clears it again.
     */
    private volatile boolean frozen;

    /** Modification counter used to detect concurrent modifications. */
    private volatile int modificationCount;

    /**
     * @param objectSize         size of one object in bytes. It is constant
     *                           of a file.
     * @param stripeObjectCount  number of objects that build one stripe. The
     *                           stripe object count is constant of a file.
     */
    public ReplicatedFileState2(long objectSize, long stripeObjectCount) {
        // A new state is an empty file: size 0, no objects, an empty truncate log, commit ID 0 and
        // not dirty.
        this.objectSize = objectSize;
        this.stripeObjectCount = stripeObjectCount;
        objectVersions = new ConcurrentSkipListMap();
        this.truncateLog = Collections.emptyList();
        fileSize = new AtomicLong();
    }

    /**
     * Convenience method to construct a file state from a protobuf.
     *
     * @param objectSize        size of one object in bytes
     * @param stripeObjectCount number of objects that build one stripe
     * @param state             the file state from the protobuf
     */
    public ReplicatedFileState2(long objectSize, long stripeObjectCount,
                                STORAGESERVICEREPLICATION$ReplicaState state) {
        this(objectSize, stripeObjectCount);

        // The protobuf must carry a file size. Without one the constructor throws before anything
        // is copied.
        checkNotNull(state);
        checkArgument(state.hasFileSize());

        truncateLog = state.getTruncateLogList();

        // A later entry for the same object number overwrites an earlier one.
        for (STORAGESERVICEREPLICATION$ObjectVersion version : state.getObjectVersionsList()) {
            objectVersions.put(
                    version.getObjectNumber(),
                    new ObjectVersion(
                            version.getObjectVersion(),
                            version.getObjectCommitId()));
        }

        fileSize.set(state.getFileSize());
        this.truncateEpoch = state.getTruncateEpoch();

        // Without an EC state, commitId, dirty and allowRepairOnly keep their defaults of 0 and
        // false.
        if (state.hasReplicatedEcState()) {
            commitId = state.getReplicatedEcState().getCommitId();
            dirty = state.getReplicatedEcState().getDirty();
            allowRepairOnly = state.getReplicatedEcState().getAllowRepairOnly();
        }

        frozen = state.getFrozen();
    }

    public List getTruncateLog() {
        return truncateLog;
    }

    /**
     * 0 stands for both "never written" and "dropped by a truncate".
     */
    public long getObjectVersion(long objectNumber) {
        ObjectVersion objectVersion = (ObjectVersion) objectVersions.get(objectNumber);
        return objectVersion == null ? 0 : objectVersion.version;
    }

    public long getObjectCommitId(long objectNumber) {
        ObjectVersion objectVersion = (ObjectVersion) objectVersions.get(objectNumber);
        return objectVersion == null ? 0 : objectVersion.commitId;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /** An EC file with uncommitted changes cannot be frozen. */
    public boolean isFreezeBlocked() {
        return isDirty();
    }

    public void setFileSize(long sizeInBytes) {
        fileSize.set(sizeInBytes);
    }

    public void freeze() {
        // The double-freeze check only runs with assertions enabled. Otherwise a second call just
        // counts as a modification.
        assert !frozen;
        modificationCount++;
        frozen = true;
    }

    /**
     * Applies the smallest truncate among the records newer than the local log tail, then adopts
     * log as the truncate log. An empty log changes nothing. Versions must strictly increase,
     * epochs must not decrease, and the last version must exceed the local tail version; otherwise
     * IllegalArgumentException.
     */
    public void replayTruncateLog(List log) {
        if (log.isEmpty()) {
            return;
        }
        // Pre-incrementing invalidates readers that captured the old count. The finally block
        // detects another modification interleaved with this one.
        final int expectedModCount = ++modificationCount;
        try {
            // Validate
            final long local = getLastTruncateVersion(this.truncateLog);
            // This check and the ordering checks below run before any field changes, so a rejected
            // log leaves the state as it was.
            checkArgument(local < ((STORAGESERVICEREPLICATION$TruncateRecord) log.get(log.size() - 1)).getVersion(),
                    "outdated truncate log cannot be replayed (current tail version %s): %s", local, log);

            long truncatedFileSize = Long.MAX_VALUE;
            STORAGESERVICEREPLICATION$TruncateRecord smallestTruncate = null;
            long prevEpoch = 0;
            long prevVersion = 0;
            for (STORAGESERVICEREPLICATION$TruncateRecord entry : (List<STORAGESERVICEREPLICATION$TruncateRecord>) log) {
                checkArgument(prevEpoch <= entry.getTruncateEpoch(),
                        "invalid truncate log to replay (epoch ordering): %s",
                        log);
                prevEpoch = entry.getTruncateEpoch();

                checkArgument(prevVersion < entry.getVersion(),
                        "invalid truncate log to replay (version ordering): %s",
                        log);
                prevVersion = entry.getVersion();

                // Records the local log already covers are still order-checked but are not applied
                // again.
                if (prevVersion <= local) {
                    continue;
                }

                // Only the smallest size counts. For example, newer records truncating to 100 and
                // then to 50 leave the file at 50 bytes.
                if (entry.getFileSizeInBytes() < truncatedFileSize) {
                    truncatedFileSize = entry.getFileSizeInBytes();
                    smallestTruncate = entry;
                }
            }

            // Apply
            if (smallestTruncate.getFileSizeInBytes() == 0) {
                objectVersions.clear();
                fileSize.set(0);
            } else {
                // Remove the ovs with no intersection with the resulting size
                for (Iterator it
                     = objectVersions.entrySet().iterator(); it.hasNext(); ) {
                    Entry entry = (Entry) it.next();
                    long oNum = (Long) entry.getKey();
                    long currentVersion = ((ObjectVersion) entry.getValue()).version;
                    // Objects past the truncated last object must be older than the truncate. A
                    // newer one means the log does not fit this replica, so the replay fails.
                    if (oNum > smallestTruncate.getLastObjectNumber()) {
                        checkArgument(currentVersion <
                                        smallestTruncate.getVersion(),
                                "local object %s v:%s cId:%s must not be newer than the truncate %s to apply",
                                entry.getKey(),
                                ((ObjectVersion) entry.getValue()).version,
                                ((ObjectVersion) entry.getValue()).commitId,
                                smallestTruncate);
                        it.remove();
                    }
                }
                fileSize.set(smallestTruncate.getFileSizeInBytes());

                long objectVersion = getObjectVersion(smallestTruncate.getLastObjectNumber());
                // Only take over the truncate version for the last object if
                // it still has the version it had when it was truncated.
                if (smallestTruncate.getTruncatedObjectVersion() > 0
                        && objectVersion == smallestTruncate.getTruncatedObjectVersion()) {
                    objectVersions.put(
                            smallestTruncate.getLastObjectNumber(),
                            new ObjectVersion(smallestTruncate.getVersion(), smallestTruncate.getEcCommitId()));
                }
            }

            // The whole given log is stored, including the records at or below the old tail.
            truncateLog = log;
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Updates the local truncate epoch. Non-positive epochs are ignored.
     *
     * @param epoch the new truncate epoch
     */
    public void updateTruncateEpoch(long epoch) {
        if (epoch <= 0) {
            return;
        }

        // The counter goes up before the checks, so even a rejected epoch invalidates concurrent
        // readers.
        modificationCount++;
        // Epochs never go backward, neither against the local value nor against the last truncate
        // record.
        checkArgument(epoch >= this.truncateEpoch,
                "Truncate update epoch %s is smaller than the latest " +
                        "current local %s.", epoch, this.truncateEpoch);
        checkArgument(epoch >= getLastTruncateEpoch(truncateLog),
                "Outdated truncate epoch %s according to the latest " +
                        "truncate log entries %s", epoch, truncateLog);

        this.truncateEpoch = epoch;
    }

    /**
     * @return true iff the given offset is in the same stripe as the end of
     *         the file
     */
    public boolean isInSameStripe(long offset) {
        // Both values are reduced by 1 so that the last byte before the
        // offset and the last byte of the file are compared.
        final int expectedModCount = modificationCount;
        try {
            // Offsets at or past the current file end are rejected.
            Preconditions.checkArgument(offset < fileSize.get());
            return (offset - 1) / stripeObjectCount ==
                    (fileSize.get() - 1) / stripeObjectCount;
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Sets the file size, truncate epoch and sets the last object version
     * to the given version.
     *
     * Requires that the new size stays in the stripe of the current file end
     * and that the object is the current last object.
     */
    public void extendWithObject(long objectNumber, long version,
                                 long commitId, long size, long truncateEpoch) {
        // These checks run before the counter is raised, so a rejected call modifies nothing.
        Preconditions.checkArgument(isInSameStripe(size));
        Preconditions.checkArgument(objectNumber == getLastObjectNumber());
        final int expectedModCount = ++modificationCount;
        try {
            this.fileSize.set(size);
            this.truncateEpoch = truncateEpoch;

            // Overwrites the entry of the current last object; no entry exists above it.
            objectVersions.put(objectNumber, new ObjectVersion(version, commitId));
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    public void extendFile(final long objectNumber, final long version,
                           long commitId, final long size, final long truncateEpoch) {
        // Neither the size nor the last object number may shrink. objectNumber may lie past the
        // current last object and then becomes the new last entry.
        Preconditions.checkArgument(size >= this.fileSize.get());
        Preconditions.checkArgument(objectNumber >= getLastObjectNumber());
        final int expectedModCount = ++modificationCount;
        try {
            this.fileSize.set(size);
            this.truncateEpoch = truncateEpoch;

            objectVersions.put(objectNumber, new ObjectVersion(version, commitId));

            // The check on the object number above guarantees that no entry lies above
            // objectNumber once it is stored.
            assert(objectVersions.tailMap(objectNumber).size() == 1) :
                    "New truncate extend last object " + objectNumber +
                            " is superseeded: " + objectVersions.tailMap(objectNumber).keySet();
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Check whether the write will alter a part of the stripe without
     * modifying the WHOLE of it.
     *
     * @param write representation of the write to detect
     *               the position and the size of the write.
     * @return true iff the write is not writing the exactly whole stripe.
     */
    public boolean isPartialStripeWrite(BlockWriteData write) {
        // The write's own full-stripe flag takes precedence over any arithmetic.
        if (write.getOptions().isFullStripeWrite()) {
            return false;
        }

        final long endWithinTheFile = write.getLastByteOffset() + 1;
        if (endWithinTheFile % stripeObjectCount == 0) {
            // this write writes to exactly one or multiple whole stripe(s)
            return false;
        }

        assert(!write.isEmpty()) : "empty write must not be unaligned";

        long lastObjectNumber = getLastObjectNumber();
        long fileSize = this.fileSize.get();
        // Any unaligned write into an object before the last one only touches part of it.
        if (lastObjectNumber > write.getObjectNumber()) {
            // the write is on an object before the last object of the file
            return true;
        }
        if (lastObjectNumber < write.getObjectNumber()) {
            // the write is on an object beyond the last object of the file
            return false;
        }
        assert(lastObjectNumber >= 0);
        assert(lastObjectNumber == write.getObjectNumber());

        // The write is partial when it ends before the data already present in the last object.
        // Example: objectSize 4096, fileSize 10000, last object 2: 10000 - 8192 = 1808 bytes live
        // in object 2, so a write ending at in-object byte 1000 returns true.
        return endWithinTheFile < (fileSize - lastObjectNumber * objectSize);
    }

    public boolean extendsPastObjectEnd(BlockWriteData write) {
        if (write.isEmpty()) {
            return false;
        }

        // How far does this write extend past the file end?
        long lastObjectNumber = getLastObjectNumber();
        long fileSize = this.fileSize.get();
        if (lastObjectNumber > write.getObjectNumber()) {
            // the write is on an object before the last object of the file
            return false;
        }
        if (lastObjectNumber < write.getObjectNumber()) {
            // the write is on an object beyond the last object of the file
            return true;
        }
        assert(lastObjectNumber >= 0);
        assert(lastObjectNumber == write.getObjectNumber());

        // Same arithmetic as in isPartialStripeWrite. With 1808 bytes in object 2, a write whose
        // last byte is at in-object offset 1808 or later extends past the end.
        return write.getLastByteOffset() + 1 > (fileSize - lastObjectNumber * objectSize);
    }

    /**
     * Check if the given commitId is behind the current file
     *
     * @param commitId to inspect
     * @param objectNumber to inspect
     * @return true iff commitId is behind the current file state
     */
    public boolean isCommitIdStale(long objectNumber, long commitId) {
        // An equal commit ID is not stale. An object without an entry has commit ID 0, so any
        // positive ID passes.
        return commitId < getObjectCommitId(objectNumber);
    }

    /**
     * Read the object version and the length of the write to update the
     * object version and to update the fileSize.
     *
     * @param write object write description to use as source for size and version
     * @param commitId new commit ID of the object
     */
    public void applyObjectWrite(
            BlockWriteData write, long commitId, boolean allowStaleCommitId) {
        // Counted before the checks, so a rejected write still invalidates concurrent readers.
        modificationCount++;

        long objectNumber = write.getObjectNumber();
        long objectVersion = write.getObjectVersion();

        // Object versions never go backward; rewriting the same version is allowed.
        checkArgument(objectVersion >= getObjectVersion(objectNumber),
                "Invalid write object version %s, is smaller than the " +
                        "current local %s",
                objectVersion, getObjectVersion(objectNumber));

        // A positive commit ID must not be older than the stored one unless allowStaleCommitId is
        // set.
        if (commitId > 0) {
            checkArgument(allowStaleCommitId || !isCommitIdStale(objectNumber, commitId),
                "Invalid write object commit ID %s, is smaller than the " +
                    "current local %s",
                commitId, getObjectCommitId(objectNumber));
        } else {
            // writes without object commit IDs are only valid for file
            // states without object commit IDs
            checkArgument(getObjectCommitId(objectNumber) <= 0,
                "Object commit ID missing for object %s with current " +
                    "current local commit ID %s",
                write.getObjectNumber(), getObjectCommitId(objectNumber));

            // Zero and negative commit IDs are stored as 0.
            commitId = 0;
        }

        final long endWithinObject = write.getLastByteOffset() + 1;
        // The end offset is relative to the object, so the write must fit inside one object.
        checkArgument(endWithinObject <= objectSize, "Write to large! The object write size of %d bytes exceeds the object size limit %d bytes", endWithinObject, objectSize);

        ObjectVersion newVersion = new ObjectVersion(objectVersion, commitId);

        // apply atomically on the concurrent skip list map!
        ObjectVersion oldVersion = (ObjectVersion) objectVersions.get(objectNumber);
        // put returns the previous value. If another writer replaced the entry between get and
        // put, the reference differs and this throws, with the new version already stored.
        if (objectVersions.put(objectNumber, newVersion) != oldVersion) {
            throw new ConcurrentModificationException();
        }

        // Example: object 2, objectSize 4096, a write ending at in-object byte 100 gives 8292.
        // advanceTo never shrinks, so a write inside the file leaves the size unchanged.
        final long fileSize = objectNumber * objectSize + endWithinObject;

        // raise the file size atomically, never lower it
        advanceTo(this.fileSize, fileSize);
    }

    /**
     * Replaces an object version _only_ if the old commit ID matches the
     * expected commit ID. Does not change anything else. This is used within
     * repairs to prevent this:
     *
     * 0. node A only knows version/commID v1/c1
     * 1. repair reads version v1
     * 2. v2/c2 are written at node A
     * 3. A receives repair to replace v1 with v3 -> replacement is
     *    forbidden, because the commit ID is no longer c1.
     */
    public void replaceObjectVersion(
            long objectNumber, long version, long commitId, long expectedCommitId) {
        modificationCount++;

        ObjectVersion newVersion = new ObjectVersion(version, commitId);

        // apply atomically on the concurrent skip list map!
        ObjectVersion oldVersion = (ObjectVersion) objectVersions.get(objectNumber);

        // Only the commit ID is compared; the stored version is not checked.
        if ((oldVersion == null ? 0 : oldVersion.commitId) != expectedCommitId) {
            throw new ConcurrentModificationException();
        }
        if (objectVersions.put(objectNumber, newVersion) != oldVersion) {
            throw new ConcurrentModificationException();
        }
    }

    public void applyEcState(final STORAGESERVICEREPLICATION$ReplicatedEcState ecState) {
        final int expectedModCount = ++modificationCount;
        try {
            // An older EC state is ignored. An equal commit ID still overwrites the dirty and
            // repair-only flags. Both paths count as a modification.
            if (commitId > ecState.getCommitId()) {
                return;
            }

            this.commitId = ecState.getCommitId();
            this.dirty = ecState.getDirty();
            this.allowRepairOnly = ecState.getAllowRepairOnly();
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    public void markDirty() {
        // Raising the counter makes concurrent multi-field readers notice the change.
        modificationCount++;
        dirty = true;
    }

    /**
     * Commits a stripe: sets the commit ID and clears the dirty flag.
     *
     * @param clearRepairOnly to clear the file state repair only flag.
     * @throws ErrorResponseException if the file size, the number of objects
     *         or the object commit IDs do not match the local state.
     */
    public void commitStripe(long commitId,
                             boolean clearRepairOnly,
                             List objectCommitIds,
                             long expectedFileSize)
        throws ErrorResponseException {
        final int expectedModCount = ++modificationCount;
        try {
            // Passing NONE skips the size comparison.
            if (expectedFileSize != NONE
                && expectedFileSize != this.getFileSize()) {
                throw new ErrorResponseException(RPC$ErrorType.CONCURRENT_MODIFICATION,
                    "Unexpected stripe file size (expected: %d, actual: %d)",
                    expectedFileSize, this.getFileSize());
            }

            // The object count is the last object number + 1, so objects without an entry are
            // counted too.
            if (objectCommitIds.size() != this.getObjectCount()) {
                throw new ErrorResponseException(RPC$ErrorType.CONCURRENT_MODIFICATION,
                    "Unexpected number of objects (expected: %d, actual: %d)",
                    objectCommitIds.size(), this.getObjectCount());
            }

            // List index o is compared with object number o. An object without an entry compares
            // as commit ID 0.
            for (int o = 0; o < objectCommitIds.size(); ++o) {
                if ((long) objectCommitIds.get(o) != this.getObjectCommitId(o)) {
                    throw new ErrorResponseException(RPC$ErrorType.CONCURRENT_MODIFICATION,
                        "Unexpected object commit Id"
                            + " (o: %d, expected: %d, actual: %d)",
                        o, objectCommitIds.get(o), getObjectCommitId(o));
                }
            }

            // The state changes only after every check has passed; on a mismatch nothing but the
            // counter changes.
            this.commitId = commitId;
            this.dirty = false;

            if (clearRepairOnly) {
                allowRepairOnly = false;
            }
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Unlike applyEcState, this sets the commit ID unconditionally, even to an older value.
     */
    public void markRepaired(long commitId) {
        final int expectedModCount = ++modificationCount;
        try {
            this.commitId = commitId;
            this.dirty = false;
            this.allowRepairOnly = false;

        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    public void truncateWithObject(long version, long newFileSize,
                                   long truncateEpoch,
                                   BlockWriteData write, long ecCommitId) {
        // The file must shrink but stay non-empty. The write must target the object holding the
        // new last byte; for example, objectSize 4096 and newFileSize 5000 give object 1.
        checkArgument(newFileSize > 0);
        checkArgument(newFileSize < fileSize.get());
        checkArgument(write.getObjectNumber() ==
                (newFileSize - 1) / objectSize);
        assert(!isInSameStripe(newFileSize));

        final int expectedModCount = ++modificationCount;
        try {
            final long lastObjectNumber = write.getObjectNumber();
            // Read before the entry is overwritten, so the record tells replays which version the
            // truncated object had.
            final long truncatedObjectVersion = getObjectVersion(lastObjectNumber);

            // drop all object versions after last object;
            // object versions are sorted ascending by object number
            for (Iterator it = objectVersions.entrySet().iterator();
                 it.hasNext(); ) {
                final long ovObjectNumber = (Long) ((Entry) it.next()).getKey();

                if (ovObjectNumber > lastObjectNumber) {
                    it.remove();
                }
            }

            // Cleanup the truncate log itself
            List newTlog =
                    new ArrayList(truncateLog);
            final Iterator it = newTlog.iterator();
            while (it.hasNext()) {
                STORAGESERVICEREPLICATION$TruncateRecord entry
                        = (STORAGESERVICEREPLICATION$TruncateRecord) it.next();
                // A repeated epoch is only logged, not rejected.
                if (entry.getTruncateEpoch() == truncateEpoch) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Duplicate truncate detected in TLog, current TE:%d, size:%d record:%s",
                            truncateEpoch, newFileSize, TextFormat.shortDebugString(entry));
                }
                // Records at or above the new size are superseded by this smaller truncate and
                // dropped. Smaller ones stay, because a replay needs them.
                if (entry.getFileSizeInBytes() >= newFileSize) {
                    it.remove();
                }
            }

            STORAGESERVICEREPLICATION$TruncateRecord$Builder builder
                = STORAGESERVICEREPLICATION$TruncateRecord.newBuilder()
                    .setLastObjectNumber(lastObjectNumber)
                    .setVersion(version)
                    .setFileSizeInBytes(newFileSize)
                    .setTruncateEpoch(truncateEpoch)
                    .setTruncatedObjectVersion(truncatedObjectVersion);
            if (ecCommitId > 0) {
                builder.setEcCommitId(-1L);
            }
            newTlog.add(builder.build());
            // Readers get the list through getTruncateLog and must not change it.
            newTlog = Collections.unmodifiableList(newTlog);

            this.truncateEpoch = truncateEpoch;
            this.truncateLog = newTlog;
            objectVersions.put(lastObjectNumber,
                    new ObjectVersion(write.getObjectVersion(), ecCommitId));
            fileSize.set(newFileSize);
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    public void truncateFile(long version, long newFileSize, long truncateEpoch, EcOptions ecOptions) {
        checkArgument(version > 0);
        checkArgument(newFileSize >= 0);

        final int expectedModCount = ++modificationCount;
        try {
            // A truncate to 0 replaces the whole log with one record with last object -1, since no
            // earlier record can be smaller.
            if (newFileSize == 0) {
                objectVersions.clear();
                fileSize.set(0);
                this.truncateEpoch = truncateEpoch;
                final STORAGESERVICEREPLICATION$TruncateRecord$Builder builder = STORAGESERVICEREPLICATION$TruncateRecord.newBuilder()
                        .setLastObjectNumber(-1)
                        .setVersion(version)
                        .setFileSizeInBytes(0)
                        .setTruncateEpoch(truncateEpoch)
                        .setTruncatedObjectVersion(0 /* erased */);
                if (null != ecOptions) {
                    builder.setEcCommitId(ecOptions.getCommitId());
                }
                this.truncateLog = Collections.singletonList(
                        builder.build());
            } else {
                // An equal size is rejected as well.
                if (newFileSize >= fileSize.get()) {
                    throw new IllegalStateException("Truncate should not be used for extending a file.");
                }
                // Example: objectSize 4096 and newFileSize 4096 give last object 0; 4097 gives
                // object 1.
                final long lastObjectNumber = (newFileSize - 1) / objectSize;

                final long truncatedObjectVersion = getObjectVersion(lastObjectNumber);

                // drop all object versions after last object;
                // object versions are sorted ascending by object number
                for (Iterator it = objectVersions.entrySet().iterator();
                     it.hasNext(); ) {
                    final long ovObjectNumber = (Long) ((Entry) it.next()).getKey();

                    if (ovObjectNumber > lastObjectNumber) {
                        it.remove();
                    }
                }

                // Cleanup the truncate log itself
                List newTlog =
                    new ArrayList();
                for (STORAGESERVICEREPLICATION$TruncateRecord entry
                        : (List<STORAGESERVICEREPLICATION$TruncateRecord>) truncateLog) {
                    if (entry.getTruncateEpoch() == truncateEpoch) {
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Duplicate truncate detected in TLog, current TE:%d, size:%d record:%s",
                                truncateEpoch, newFileSize, TextFormat.shortDebugString(entry));
                    }
                    // Keeps only the records of smaller truncates, in their original order.
                    if (entry.getFileSizeInBytes() < newFileSize) {
                        newTlog.add(entry);
                    }
                }

                STORAGESERVICEREPLICATION$TruncateRecord$Builder builder =
                    STORAGESERVICEREPLICATION$TruncateRecord.newBuilder()
                        .setLastObjectNumber(lastObjectNumber)
                        .setVersion(version)
                        .setFileSizeInBytes(newFileSize)
                        .setTruncateEpoch(truncateEpoch)
                        .setTruncatedObjectVersion(truncatedObjectVersion);

                // Without EC options, the record carries no EC commit ID and the object gets
                // commit ID 0.
                long ecCommitId = 0;
                if (null != ecOptions) {
                    ecCommitId = ecOptions.getCommitId();
                    builder = builder.setEcCommitId(ecCommitId);
                }
                // Here the truncated last object takes the truncate version itself, unlike in
                // truncateWithObject, where it takes the write's version.
                objectVersions.put(lastObjectNumber,
                        new ObjectVersion(version, ecCommitId));
                newTlog.add(builder.build());

                newTlog = Collections.unmodifiableList(newTlog);

                this.truncateLog = newTlog;
                fileSize.set(newFileSize);
                this.truncateEpoch = truncateEpoch;
            }
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * A read-only but live view: later changes to the state show through it.
     */
    Map<Long, ObjectVersion> getObjectVersions() {
        return Collections.unmodifiableMap(objectVersions);
    }

    long getLastObjectNumber() {
        Entry last = objectVersions.lastEntry();
        // -1 means the file has no objects.
        return last == null ? -1 : (Long) last.getKey();
    }

    /**
     * @return the number of objects of the file where the first object is 0
     *         (so if we have an empty file, then we return 0)
     */
    private long getObjectCount() {
        return getLastObjectNumber() + 1;
    }

    public long getFileSize() {
        return fileSize.get();
    }

    public long getTruncateEpoch() {
        return truncateEpoch;
    }

    public GlobalTypes$OSDWriteResponse toOsdWriteResponse() {
        // Reads two fields, so an interleaved modification raises ConcurrentModificationException
        // instead of returning a mixed response.
        final int expectedModCount = modificationCount;
        try {
            return GlobalTypes$OSDWriteResponse.newBuilder()
                    .setTruncateEpoch(truncateEpoch)
                    .setSizeInBytes(fileSize.get())
                    .build();
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    public long getCommitId() {
        return commitId;
    }

    /** The file's size and truncate epoch as they are now. */
    public GlobalTypes$OSDWriteResponse currentState() {
        return toOsdWriteResponse();
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isAllowRepairOnly() {
        return allowRepairOnly;
    }

    /**
     * The truncate log should not grow infinitively, so we cut down the truncate
     * log.
     *
     * @param oldestPossibleValue all truncate records below the oldestPossibleValue
     * can be dropped
     * @return the trimmed truncate log, or null if the log was not trimmed
     */
    public List trimTruncateLog(long oldestPossibleValue) {
        // The counter goes up even when nothing is trimmed.
        final int expectedModCount = ++modificationCount;
        try {
            // Logs below the threshold are kept whole.
            if (truncateLog.size() < truncateLogSizeThreshold.get()) {
                return null;
            }
            // The log is ascending by version, so when the first record is not old enough, no
            // record is.
            if (((STORAGESERVICEREPLICATION$TruncateRecord) truncateLog.get(0)).getVersion() >= oldestPossibleValue) {
                return null;
            }

            List newTl =
                    new ArrayList();
            final Iterator it = truncateLog.iterator();
            while (it.hasNext()) {
                final STORAGESERVICEREPLICATION$TruncateRecord entry
                        = (STORAGESERVICEREPLICATION$TruncateRecord) it.next();
                if (entry.getVersion() < oldestPossibleValue) {
                    continue;
                }

                newTl.add(entry);
            }

            // At least one record must survive the trim. If every record is older, the call throws
            // and the log stays as it was.
            checkArgument(!newTl.isEmpty(), "Truncate log does not contain the record of the latest confirmed truncate.");

            truncateLog = Collections.unmodifiableList(newTl);
            return newTl;
        } finally {
            if (modificationCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    @Override
    public String toString() {
        return "objects: " + objectVersions + " tr: " + truncateLog;
    }

    /**
     * @return the version of the last truncate operation in tLog, or 0 if that
     * truncate log is empty
     */
    public static long getLastTruncateVersion(List tLog) {
        if (tLog.isEmpty()) {
            return 0;
        }
        return ((STORAGESERVICEREPLICATION$TruncateRecord) tLog.get(tLog.size() - 1)).getVersion();
    }

    /**
     * @return the epoch of the last truncate operation in tLog, or 0 if that
     * truncate log is empty
     */
    public static long getLastTruncateEpoch(List tLog) {
        if (tLog.isEmpty()) {
            return 0;
        }
        return ((STORAGESERVICEREPLICATION$TruncateRecord) tLog.get(tLog.size() - 1)).getTruncateEpoch();
    }

    private static void advanceTo(AtomicLong value, long newValue) {
        // Compare-and-set loop: it retries when another thread changed the value and returns once
        // the current value is at least newValue, so the value never decreases.
        long oldValue;
        do {
            oldValue = value.get();
            if (oldValue >= newValue) {
                return;
            }
        } while (!value.compareAndSet(oldValue, newValue));
    }

    /**
     * The minimum number of truncate records before trimTruncateLog drops anything, built with 10.
     */
    static final IntegerConstant truncateLogSizeThreshold
            = new IntegerConstant("data.truncateLog.sizeThreshold", 10);
}
