/*
 * Turns each MetadataWriter hook into a VolumeAccounting call tagged with an AccountingLogEntry
 * that names the operation and the file id. Files appearing and disappearing go through count,
 * which picks an add or delete operation by file type and sign and applies a usage of plus or
 * minus one. Size changes apply a byte delta to the data size counter. Owner, group, failure
 * domain and retention hooks move or adjust a usage of one, and refreshFile changes nothing.
 */
package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.storage.AccountingValue;
import com.peldavik.metadata.database.AccountingOperationType;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCLOWLEVEL$Stat;

import java.util.Collection;

/**
 * Applies the accounting effect of namespace changes (files appearing and disappearing, owner,
 * group, failure domain, retention and size changes) to the volume accounting.
 */
class ReadHelper implements MetadataWriter {
    private final VolumeAccounting accounting;

    ReadHelper(VolumeAccounting accounting) {
        this.accounting = accounting;
    }

    private static AccountingLogEntry log(AccountingOperationType op, FileMetadataRecord file) {
        return new AccountingLogEntry(op, file.getId());
    }

    /**
     * Callers here pass a sign of +1 or -1. A missing entry is replaced by a FileEntry built from
     * the file id alone, so applyMetadataUsage always gets one. Example: a directory with sign -1
     * gives DELETE_DIR and a value of -1.
     */
    private void count(FileMetadataRecord file, FileEntry entry, int sign, ReadTransaction tx) {
        FileType type = file.getFileType();
        // Any type other than DIRECTORY and FILE counts as a special file.
        AccountingOperationType op = type == FileType.DIRECTORY
                ? (sign > 0 ? AccountingOperationType.ADD_DIR : AccountingOperationType.DELETE_DIR)
                : type == FileType.FILE
                ? (sign > 0 ? AccountingOperationType.ADD_FILE : AccountingOperationType.DELETE_FILE)
                : (sign > 0 ? AccountingOperationType.ADD_SPECIAL_FILE : AccountingOperationType.DELETE_SPECIAL_FILE);
        accounting.applyMetadataUsage(log(op, file), file, entry != null ? entry : new FileEntry(file.getId()),
                new AccountingValue(sign), tx);
    }

    @Override
    public void registerFile(FileMetadataRecord file, ReadTransaction tx) {
        count(file, null, 1, tx);
    }

    @Override
    public void unregisterFile(FileMetadataRecord file, ReadTransaction tx) {
        count(file, null, -1, tx);
    }

    @Override
    public void deleteFile(FileMetadataRecord file, FileEntry entry, boolean withErrors, ReadTransaction tx) {
        // Uses the same type-to-operation choice as count with sign -1, but the value carries a
        // second component: -1 when the delete had errors, 0 otherwise.
        FileType type = file.getFileType();
        AccountingOperationType op = type == FileType.DIRECTORY ? AccountingOperationType.DELETE_DIR
                : type == FileType.FILE ? AccountingOperationType.DELETE_FILE : AccountingOperationType.DELETE_SPECIAL_FILE;
        accounting.applyMetadataUsage(log(op, file), file, entry != null ? entry : new FileEntry(file.getId()),
                new AccountingValue(-1, withErrors ? -1 : 0), tx);
    }

    @Override
    public void setFailureDomain(FileMetadataRecord file, GLOBALCONFIGURATION$FailureDomainType oldDomain,
            GLOBALCONFIGURATION$FailureDomainType newDomain, ReadTransaction tx) {
        // Equal domains book nothing; otherwise one unit moves from the old domain to the new.
        if (oldDomain != newDomain) {
            accounting.moveFailureDomainUsage(log(AccountingOperationType.UPDATE_PLACEMENT, file), oldDomain, newDomain,
                    new AccountingValue(1), tx);
        }
    }

    @Override
    public void changeGroup(FileMetadataRecord file, ByteString oldGroup, ByteString newGroup, ReadTransaction tx) {
        accounting.applyChgrpUsage(log(AccountingOperationType.CHGRP, file), oldGroup, newGroup, new AccountingValue(1), tx);
    }

    @Override
    public void changeOwner(FileMetadataRecord file, ByteString oldOwner, ByteString newOwner, ReadTransaction tx) {
        accounting.applyChownUsage(log(AccountingOperationType.CHOWN, file), oldOwner, newOwner, new AccountingValue(1), tx);
    }

    @Override
    public void setFileStat(FileMetadataRecord file, boolean setSize, boolean setTimestamp, MRCLOWLEVEL$Stat stat,
            ReadTransaction tx) {
        // Only regular files carry a data size. The delta is new minus current: growing from 100
        // to 250 bytes adds 150, and shrinking gives a negative delta.
        if (setSize && file.getFileType() == FileType.FILE) {
            accounting.applyCountUsage(log(AccountingOperationType.UPDATE_FILE_SIZE, file), VolumeAccounting.DATA_SIZE_KEY,
                    stat.getPosixAttrs().getSize() - file.getSize(), tx);
        }
    }

    @Override
    public void setDeleteAfterRetention(FileMetadataRecord file, boolean hadFlag, boolean hasFlag, ReadTransaction tx) {
        // Booked only when the flag really flips: false to true adds 1, true to false subtracts 1.
        if (hadFlag != hasFlag) {
            accounting.applyDeleteAfterRetentionCount(log(AccountingOperationType.UPDATE_DELETE_AFTER_RETENTION, file),
                    hasFlag ? 1 : -1, tx);
        }
    }

    @Override
    public void detachFile(FileMetadataRecord file, ReadTransaction tx) {
        // Detaching counts like unregisterFile and attaching like registerFile. The Attributes
        // variants pass the caller's entry instead of a built one.
        count(file, null, -1, tx);
    }

    @Override
    public void detachFileAttributes(FileMetadataRecord file, FileEntry entry, ReadTransaction tx) {
        count(file, entry, -1, tx);
    }

    @Override
    public void attachFile(FileMetadataRecord file, ReadTransaction tx) {
        count(file, null, 1, tx);
    }

    @Override
    public void attachFileAttributes(FileMetadataRecord file, FileEntry entry, ReadTransaction tx) {
        count(file, entry, 1, tx);
    }

    /**
     * Example: a file grown from 4096 to 8192 bytes by the new blocks books 4096. The blocks
     * collection itself is not read.
     */
    @Override
    public void addFileBlocks(FileMetadataRecord file, FileEntry entry, long oldSizeBytes, Collection blocks,
            ReadTransaction tx) {
        // the file has its new size already
        accounting.applyCountUsage(log(AccountingOperationType.ADD_SEGMENT, file), VolumeAccounting.DATA_SIZE_KEY,
                file.getSize() - oldSizeBytes, tx);
    }

    /** Rewriting a file's metadata as it is changes no accounting. */
    @Override
    public void refreshFile(FileMetadataRecord file, ReadTransaction tx) {
    }
}
