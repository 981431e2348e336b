/*
 * Turns file metadata write events into accounting updates. Each callback builds an
 * AccountingLogEntry from an operation type and the file id, then makes one VolumeAccounting apply
 * call inside the caller's transaction. That call takes either a count, or a per-device usage map
 * with a sign of 1 or -1. Replica additions and removals turn device id lists into usage maps
 * through ones. Placement updates pass the old and new maps together. The accounting object is the
 * only state these methods share.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.database.AccountingOperationType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the accounting effect of placement and state changes of files (replicas per device,
 * errors, catch-up marks) to the volume accounting.
 */
class WriteHelper implements FileMetadataWriter {
    private final VolumeAccounting accounting;

    WriteHelper(VolumeAccounting accounting) {
        this.accounting = accounting;
    }

    /**
     * Counts how often each device id occurs: ids [3, 5, 3] give {3=2, 5=1}. Ids may be any Number
     * and are keyed as long, so Integer 3 and Long 3 merge. A non-Number element throws
     * ClassCastException, and an empty collection gives an empty map.
     */
    private static Map<Long, Long> ones(Collection deviceIds) {
        Map<Long, Long> usage = new HashMap<>();
        for (Object id : deviceIds) {
            usage.merge(((Number) id).longValue(), 1L, Long::sum);
        }
        return usage;
    }

    @Override
    public void setFileError(long fileId, long version, boolean withErrors, ReadTransaction tx) {
        // The error counter moves by exactly one per call, whatever the version. clearFileError
        // below undoes it with -1.
        accounting.applyCountUsage(new AccountingLogEntry(AccountingOperationType.SET_FILE_ERROR, fileId),
                VolumeAccounting.ERROR_COUNT_KEY, 1, tx);
    }

    @Override
    public void clearFileError(long fileId, long version, boolean withErrors, ReadTransaction tx) {
        accounting.applyCountUsage(new AccountingLogEntry(AccountingOperationType.CLEAR_FILE_ERROR, fileId),
                VolumeAccounting.ERROR_COUNT_KEY, -1, tx);
    }

    @Override
    public void addReplicas(long fileId, Collection deviceIds, boolean withErrors, ReadTransaction tx) {
        // Scale 1 adds one replica per listed device. removeReplicas builds the same map and uses
        // -1, so adding and then removing the same ids leaves the counters where they were.
        accounting.applyDeviceUsageScaled(new AccountingLogEntry(AccountingOperationType.ADD_REPLICA, fileId),
                ones(deviceIds), 1, withErrors, tx);
    }

    @Override
    public void removeReplicas(long fileId, List deviceIds, boolean withErrors, ReadTransaction tx) {
        accounting.applyDeviceUsageScaled(new AccountingLogEntry(AccountingOperationType.DELETE_REPLICA, fileId),
                ones(deviceIds), -1, withErrors, tx);
    }

    @Override
    public void updatePlacement(long fileId, Map oldUsage, Map newUsage, boolean withErrors, ReadTransaction tx) {
        // Both maps go in one call under one UPDATE_PLACEMENT entry, not as a separate removal and
        // addition.
        accounting.applyDeviceUsageDiff(new AccountingLogEntry(AccountingOperationType.UPDATE_PLACEMENT, fileId),
                oldUsage, newUsage, withErrors, tx);
    }

    @Override
    public void writeAttributes(FileMetadataRecord file, FileEntry entry, ReadTransaction tx) {
        // A newly written file adds its entry's whole per-device usage once, with withErrors
        // passed as false.
        accounting.applyDeviceUsageScaled(new AccountingLogEntry(AccountingOperationType.CREATE_PLACEMENT, file.getId()),
                entry.getDeviceUsage(), 1, false, tx);
    }

    @Override
    public void setCatchUpRequired(long fileId, boolean catchUpRequired, ReadTransaction tx) {
        // The operation type and the sign are chosen by the same flag: true logs
        // ADD_CATCH_UP_REQUIRED and adds 1, false logs REMOVE_CATCH_UP_REQUIRED and subtracts 1.
        accounting.applyCatchUpRequiredCount(new AccountingLogEntry(catchUpRequired
                ? AccountingOperationType.ADD_CATCH_UP_REQUIRED : AccountingOperationType.REMOVE_CATCH_UP_REQUIRED, fileId),
                catchUpRequired ? 1 : -1, tx);
    }

    @Override
    public void writeAttributesById(long fileId, FileEntry entry, boolean removeOld, ReadTransaction tx) {
        // removeOld flips the sign, so the entry's usage is subtracted instead of added. Both
        // cases are logged as UPDATE_PLACEMENT.
        accounting.applyDeviceUsageScaled(new AccountingLogEntry(AccountingOperationType.UPDATE_PLACEMENT, fileId),
                entry.getDeviceUsage(), removeOld ? -1 : 1, false, tx);
    }

    @Override
    public void removeAttributesById(long fileId, FileEntry entry, boolean withErrors, ReadTransaction tx) {
        // Deleting a file subtracts the given entry's per-device usage, the inverse of what
        // writeAttributes adds for the same entry.
        accounting.applyDeviceUsageScaled(new AccountingLogEntry(AccountingOperationType.DELETE_FILE, fileId),
                entry.getDeviceUsage(), -1, withErrors, tx);
    }
}
