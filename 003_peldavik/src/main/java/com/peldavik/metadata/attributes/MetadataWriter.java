/*
 * Declares the hooks through which changes to a file's metadata report their accounting effect;
 * each hook takes the transaction of the change and hands it on. ReadHelper implements every hook
 * by turning it into a VolumeAccounting call.
 */
package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCLOWLEVEL$Stat;

import java.util.Collection;

/**
 * Keeps a volume's accounting in step with changes to its files' metadata, within the
 * transaction making the change.
 */
public interface MetadataWriter {
    void registerFile(FileMetadataRecord file, ReadTransaction tx);

    void unregisterFile(FileMetadataRecord file, ReadTransaction tx);

    /**
     * In ReadHelper, withErrors also takes one off a second value, besides the file count.
     */
    void deleteFile(FileMetadataRecord file, FileEntry entry, boolean withErrors, ReadTransaction tx);

    void setFailureDomain(FileMetadataRecord file, GLOBALCONFIGURATION$FailureDomainType oldDomain,
            GLOBALCONFIGURATION$FailureDomainType newDomain, ReadTransaction tx);

    /** The file's group changes. */
    void changeGroup(FileMetadataRecord file, ByteString oldGroup, ByteString newGroup, ReadTransaction tx);

    /** The file's owner changes. */
    void changeOwner(FileMetadataRecord file, ByteString oldOwner, ByteString newOwner, ReadTransaction tx);

    /**
     * Call this before the file record takes the new size. ReadHelper books the stat size minus
     * the record's current size, so a record that is already updated books zero.
     */
    void setFileStat(FileMetadataRecord file, boolean setSize, boolean setTimestamp, MRCLOWLEVEL$Stat stat,
            ReadTransaction tx);

    /** The file's delete-after-retention flag changes from hadFlag to hasFlag. */
    void setDeleteAfterRetention(FileMetadataRecord file, boolean hadFlag, boolean hasFlag, ReadTransaction tx);

    void detachFile(FileMetadataRecord file, ReadTransaction tx);

    void detachFileAttributes(FileMetadataRecord file, FileEntry entry, ReadTransaction tx);

    void attachFile(FileMetadataRecord file, ReadTransaction tx);

    void attachFileAttributes(FileMetadataRecord file, FileEntry entry, ReadTransaction tx);

    /**
     * Unlike setFileStat, call this after the file record holds its new size. oldSizeBytes is the
     * size before the blocks were added.
     */
    void addFileBlocks(FileMetadataRecord file, FileEntry entry, long oldSizeBytes, Collection blocks,
            ReadTransaction tx);

    void refreshFile(FileMetadataRecord file, ReadTransaction tx);
}
