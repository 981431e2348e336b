/*
 * Wraps one volume's database and the four metadata indexes built on it: a directory tree index
 * keyed by parent id and name, a file id index, a dynamic metadata index and an error details
 * index. The index objects come from the VolumeLayout for a layout version. initializeIndexes
 * creates them for the latest version without a database, and setDatabase attaches one later.
 * openIndexes instead reads the stored version from a database that is already set. An
 * EntryResolver over the directory tree and file id indexes turns raw entries into
 * FileMetadataRecord results. Most methods forward to one index, and the directory tree methods
 * branch on whether keys carry an inline row version.
 */
package com.peldavik.metadata.attributes.storage;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.replication.database.Volume;
import com.peldavik.storage.scan.callback.ScanCallback;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.db.transaction.TransactionMode;
import com.peldavik.database.transaction.WriteTransaction;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.ErrorDetailsIndex;
import com.peldavik.metadata.attributes.VolumeAccounting;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeEntries;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.attributes.storage.index.DynamicMetadataIndex;
import com.peldavik.metadata.index.FileIdIndex;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.metadata.index.EntryResolver;
import com.peldavik.metadata.attributes.storage.tree.DirectoryTreeEntryLookup;
import com.peldavik.metadata.attributes.storage.tree.DirectoryTreeRecord;
import com.peldavik.metadata.attributes.storage.tree.DirectoryTreeVersionIterator;
import com.peldavik.metadata.attributes.storage.tree.LegacyDirectoryTreeLookup;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

/**
 * Provides access to the metadata indexes of a volume database.
 */
public class DatabaseAccessor
{
    /**
     * Off by default; while off, openIndexes passes an AssertionError to ErrorReporter whenever
     * the stored layout version is below 6.
     */
    private static final BooleanConstant support2xVolumes = new BooleanConstant("metadata.support2xVolumes", false);

    public static final int ERROR_CODE_0 = 0;

    public static final int ERROR_CODE_1 = 1;

    public static final int ERROR_CODE_2 = 2;

    public static final int ERROR_CODE_3 = 3;

    public static final int ERROR_CODE_4 = 4;

    public static final int ERROR_CODE_5 = 5;

    public static final int ERROR_CODE_6 = 6;

    public static final int ERROR_CODE_7 = 7;

    public static final byte PATH_SEPARATOR_BYTE = '/';

    /**
     * A ByteString holding the single '/' byte, built from PATH_SEPARATOR_BYTE so the two
     * constants always agree.
     */
    public static final ByteString PATH_SEPARATOR = ByteString.copyFromUtf8(new String(new byte[]{PATH_SEPARATOR_BYTE}, Charsets.UTF_8));

    private final ByteString volumeId;
    private final ByteString volumeName;
    /**
     * Holds the layout version and serves as the factory for the index objects; its version is set
     * by initializeIndexes or openIndexes.
     */
    private final VolumeLayout layout;

    /**
     * The underlying database. Null until setDatabase() is called.
     */
    private Volume database;

    private DirectoryTreeEntries directoryTreeIndex;
    private FileIdIndex fileIdIndex;
    /**
     * Package-private so FileIdEntryIterator can resolve rows through it; it is rebuilt whenever
     * the directory tree and file id indexes are recreated, since it holds references to those two
     * objects.
     */
    EntryResolver metadataReader;
    private DynamicMetadataIndex dynamicMetadataIndex;
    private ErrorDetailsIndex errorDetailsIndex;

    public DatabaseAccessor(ByteString volumeId, ByteString volumeName)
    {
        // Only stores identifiers and an empty layout; no index exists until initializeIndexes or
        // openIndexes runs, so index methods called earlier dereference null fields.
        this.volumeId = volumeId;
        this.volumeName = volumeName;
        this.layout = new VolumeLayout();
    }

    /**
     * Sets the database and passes it on to the indexes that already exist.
     */
    public void setDatabase(Volume d)
    {
        // A second call is allowed only with the same database, and the database name must equal
        // the volume name given at construction; both checks run only with assertions enabled.
        assert this.database == null || this.database == d : "Database already set.";
        assert volumeName.equals(d.getNameBytes()) : volumeName.toStringUtf8() + " != " + d.getName();

        this.database = d;

        // Indexes exist here only if initializeIndexes ran first; the null checks let setDatabase
        // be called before or after the indexes are created.
        if(directoryTreeIndex != null)
        {
            directoryTreeIndex.setDatabase(d);
        }

        if(fileIdIndex != null)
        {
            fileIdIndex.setDatabase(d);
        }

        if(dynamicMetadataIndex != null)
        {
            dynamicMetadataIndex.setDatabase(d);
        }

        if(errorDetailsIndex != null)
        {
            errorDetailsIndex.setDatabase(d);
        }
    }

    public int getLayoutVersion()
    {
        return layout.getLayoutVersion();
    }

    public void upgradeLayout(int updatedLayoutVersion)
    {
        // Accepts any version from the current one up to the latest supported; for example, with
        // current 4 and latest 5, both 4 and 5 pass while 3 and 6 fail the checks.
        RpcChecks.checkArgument(updatedLayoutVersion <= VolumeLayout.getLatestLayoutVersion(), "The update directory tree layout version %d exceeds the currently supported latest layout version %d.",
                new Object[]{updatedLayoutVersion, VolumeLayout.getLatestLayoutVersion()});

        int oldLayoutVersion = layout.getLayoutVersion();

        RpcChecks.checkArgument(updatedLayoutVersion >= oldLayoutVersion, "The current directory tree layout version %d exceeds the update layout version %d.",
                new Object[]{oldLayoutVersion, updatedLayoutVersion});

        // The stored version is rewritten only when it grows; an equal version just reopens the
        // indexes.
        if(updatedLayoutVersion > oldLayoutVersion)
        {
            VolumeAccounting.writeMetadataLayoutVersion(this, updatedLayoutVersion);
        }

        // openIndexes reads the version back from the database, so the write above must come first
        // for the new layout to take effect.
        openIndexes();
    }

    public void initializeIndexes()
    {
        // Takes the latest layout version without reading any database and creates the indexes
        // unattached; setDatabase later hands them the database.
        layout.setLayoutVersion(VolumeLayout.getLatestLayoutVersion());
        this.directoryTreeIndex = layout.createDirectoryTreeIndex();
        this.fileIdIndex = layout.createFileIdIndex();
        // The resolver is built only after both indexes it reads from exist.
        this.metadataReader = new EntryResolver(directoryTreeIndex, fileIdIndex, volumeId, volumeName);
        this.dynamicMetadataIndex = layout.createDynamicMetadataIndex();
        this.errorDetailsIndex = new ErrorDetailsIndex();
    }

    public void openIndexes()
    {
        // The database is needed because the layout version is read from it rather than assumed to
        // be the latest.
        assert database != null : "Database has not been set: " + volumeName;

        int layoutVersion = VolumeAccounting.readMetadataLayoutVersion(this);

        if(!support2xVolumes.get())
        {
            if(layoutVersion < 6)
            {
                ErrorReporter.report(new AssertionError("Volume " + volumeName.toStringUtf8() + " is still in 2.x format,"
                + " which is no longer supported in this release. Please downgrade to 3.22 and finish the upgrade process as described in the manual."));
            }
        }

        // Every index is recreated for the stored version and attached to the database at once,
        // replacing any earlier index objects and the resolver built on them.
        layout.setLayoutVersion(layoutVersion);
        this.directoryTreeIndex = layout.createDirectoryTreeIndex();
        this.directoryTreeIndex.setDatabase(database);
        this.fileIdIndex = layout.createFileIdIndex();
        this.fileIdIndex.setDatabase(database);
        this.metadataReader = new EntryResolver(directoryTreeIndex, fileIdIndex, volumeId, volumeName);
        this.dynamicMetadataIndex = layout.createDynamicMetadataIndex();
        this.dynamicMetadataIndex.setDatabase(database);
        this.errorDetailsIndex = new ErrorDetailsIndex();
        this.errorDetailsIndex.setDatabase(database);
    }

    public int getDirectoryTreeIndexId()
    {
        return directoryTreeIndex.getIndexId();
    }

    public DirectoryTreeKeyType getDirectoryTreeKeyType()
    {
        return directoryTreeIndex.getVersionMode();
    }

    public ByteString getVolumeName()
    {
        return volumeName;
    }

    public int getFileIdIndexId()
    {
        return fileIdIndex.getIndexId();
    }

    public int getDynamicMetadataIndexId()
    {
        return dynamicMetadataIndex.getIndexId();
    }

    public ReadTransaction openReadTransaction(ResultHandler handler)
    {
        assert database != null : "Database has not been set: " + volumeName;
        // Every transaction opened here uses ISOLATED_RW_PRIMARY mode; the handler is passed
        // through to the database.
        return database.beginTransaction(TransactionMode.ISOLATED_RW_PRIMARY, handler);
    }
    
    public byte[] getRawValue(final byte[] key)
    {
        // Reads the key from index 0 directly on the database, outside any transaction.
        return database.getValue(0, null, key);
    }

    /**
     * Low-level database access. Use sparingly!
     */
    public byte[] readRawValue(final byte[] key, ReadTransaction tx)
    {
        // Uses the same index 0 as getRawValue, but reads inside the given transaction.
        return tx.readValue(0, (LogSequenceNumber) null, key);
    }

    /**
     * Low-level database access. Use sparingly!
     */
    public void writeRawValue(final byte[] key, final byte[] value, WriteTransaction t) {
        t.put(0, key, value);
    }

    public FileMetadataRecord getFileMetadata(long fileId, LogSequenceNumber expectedPrimaryKey, ReadTransaction tx)
    {
        return metadataReader.lookupFile(fileId, expectedPrimaryKey, tx, true);
    }

    public FileMetadataRecord getFileByIdAndParent(long fileId, ByteString fileName, long parentFileId, LogSequenceNumber expectedPrimaryKey, Long mustMatchRowVersion,
            ReadTransaction tx, boolean includeFsLockAttr)
    {
        RequestTrace.logLine("DatabaseAccessor:getFileByIdAndParent:start");
        // The key type of the open directory tree index picks the lookup: unversioned keys resolve
        // directly, while inline-versioned keys take either the parent-1 shortcut or a scan over
        // every stored version of the name.
        final DirectoryTreeKeyType type = directoryTreeIndex.getVersionMode();
        switch(type)
        {
            case NO_INLINE_VERSION:
                return metadataReader.lookupChild(fileId, fileName, expectedPrimaryKey, tx, mustMatchRowVersion, false);
            case WITH_INLINE_VERSION_2X:
                // Children of file id 1, the id getParentId treats as the root, go through
                // lookupChildInlineVersion with the parent fixed to 1.
                if(parentFileId == 1)
                {
                    return metadataReader.lookupChildInlineVersion(fileId, fileName, 1L, expectedPrimaryKey, tx, mustMatchRowVersion, true);
                }
                else
                {
                    assert expectedPrimaryKey == null;

                    // The prefix built from fileId and fileName matches all inline versions of
                    // that name; parentFileId, expectedPrimaryKey and mustMatchRowVersion are
                    // handed to the iterator as well.
                    try(DirectoryTreeVersionIterator entryIterator = new DirectoryTreeVersionIterator(this, 
                            IndexKeys.versionedKeyPrefix(fileId, fileName), parentFileId, expectedPrimaryKey, mustMatchRowVersion, true, tx))
                    {
                        // Older entries may have been deleted, so the last entry decides.
                        FileMetadataRecord fileMetadata = null;
                        DirectoryTreeRecord record = null;
                        while (entryIterator.hasNext())
                        {
                            record = entryIterator.nextRecord();
                            // A deleted record resets the result to null, so if the last record
                            // seen is a deletion, the lookup yields null even when an earlier
                            // version had metadata.
                            fileMetadata = expectedPrimaryKey == null && record.isDeleted() ? null : record.getMetadata();
                        }
                        // Without a transaction the record's metadata is returned as is. Past this
                        // point record is non-null, because fileMetadata can only be set from a
                        // record.
                        if(fileMetadata == null || tx == null)
                        {
                            return fileMetadata;
                        }
                        byte[] entryKey = record.getKey();
                        // With a transaction the entry is read again by its exact key through
                        // getDirectoryTreeEntryAt, together with mustMatchRowVersion; a null there
                        // makes the whole lookup null.
                        MRCDATAMODEL$DirectoryTreeIndexEntry entry = getDirectoryTreeEntryAt(entryKey, expectedPrimaryKey, mustMatchRowVersion, tx);
                        return entry == null ? null : metadataReader.toResult(entry, entryKey,
                                fileId, fileName, expectedPrimaryKey, tx, true);
                    }
                }
        }
        // Reached only for a key type that neither case handles.
        throw new UnsupportedOperationException("Unknown key type: " + type);
    }

    @SneakyThrows
    public long getVersionOrThrow(ByteString volumeName, long parentId, ByteString fileName, ReadTransaction tx)
    {
        // Scans the row versions stored under this parent and name, skips deletion records and
        // returns the version of the first live record the iterator yields.
        final byte[] entryKey = IndexKeys.versionedKeyPrefix(parentId, fileName);
        try (DirectoryTreeVersionIterator it = new DirectoryTreeVersionIterator(this, 
                entryKey, Long.MAX_VALUE, true, null, false, tx))
        {
            while (it.hasNext())
            {
                DirectoryTreeRecord currentEntry = it.nextRecord();
                if (currentEntry.isDeleted())
                {
                    continue;
                }
                return currentEntry.getVersion();
            }
        }
        // Finding no live version, including when no row exists at all, is reported as an internal
        // server error naming the volume, parent id and file name.
        throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, "File in volume %s %d/%s not found", this.volumeName, parentId, fileName.toStringUtf8());
    }

    public long getDeletedVersionOrDefault(ByteString volumeName, long parentId, ByteString fileName, ReadTransaction tx)
    {
        // Mirrors getVersionOrThrow but returns the version of the first deleted record instead,
        // and 0 when the scan finds none.
        final byte[] entryKey = IndexKeys.versionedKeyPrefix(parentId, fileName);
        try (DirectoryTreeVersionIterator it = new DirectoryTreeVersionIterator(this, 
                entryKey, Long.MAX_VALUE, null, null, false, tx))
        {
            while (it.hasNext())
            {
                DirectoryTreeRecord currentEntry = it.nextRecord();
                if (!currentEntry.isDeleted())
                {
                    continue;
                }
                return currentEntry.getVersion();
            }
        }
        return 0;
    }

    public DynamicMetadataIterator getDynamicMetadataIterator(long fromFileId, boolean ascending, long pointOfViewLsn, ScanCallback consumer)
    {
        // A fromFileId of 0 or below passes a null start key, so the scan is not positioned at any
        // file id; a positive id starts at that id's key.
        return new DynamicMetadataIterator(dynamicMetadataIndex.iterate(null, fromFileId > 0 ? FileIdKeys.toKey(fromFileId) : null, ascending, consumer), pointOfViewLsn);
    }

    public DirectoryTreeIterator getDynamicMetadataIteratorForKey(byte[] key)
    {
        return dynamicMetadataIndex.iterate(null, key, true, null);
    }

    public FileIdIndexIterator getFileIdIndexIteratorWithConsumer(long fromFileId, long pointOfViewLsn, VolumeAccounting accounting, ResultConsumer consumer)
    {
        // Uses the same start rule as getDynamicMetadataIterator: ids above 0 become a start key,
        // and all others mean no start key.
        final byte[] fromFileIdKey = fromFileId > 0 ? FileIdKeys.toKey(fromFileId) : null;
        final DirectoryTreeIterator iterator = fileIdIndex.iterate(null, fromFileIdKey, MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
        return new FileIdIndexIterator(iterator, pointOfViewLsn, accounting, consumer);
    }

    public FileIdIndexIterator getFileIdIndexIterator(long fromFileId, long pointOfViewLsn)
    {
        final byte[] fromFileIdKey = fromFileId > 0 ? FileIdKeys.toKey(fromFileId) : null;
        final DirectoryTreeIterator iterator = fileIdIndex.iterate(null, fromFileIdKey, MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
        return new FileIdIndexIterator(iterator, pointOfViewLsn);
    }

    /**
     * File id index entries after fromFileId, at most maxCount of them (0: all). The writer and
     * owner arguments name who reads the batch; rows are read without locking.
     */
    public FileEntryIterator getFileEntryIterator(long fromFileId, boolean forWrite, long maxCount, Object owner)
    {
        // Adding 1 makes the start exclusive: fromFileId 41 starts at key 42, and 0 becomes 1,
        // which is positive, so a start key is built even then. Long.MAX_VALUE wraps to a negative
        // id and so gives no start key. The point of view LSN is 0.
        return new FileEntryIterator(getFileIdIndexIterator(fromFileId + 1, 0), maxCount);
    }

    public MRCDATAMODEL$FileIdIndexEntry getFileIdIndexEntry(byte[] entryKey, ReadTransaction tx)
    {
        return fileIdIndex.getEntryByKey(entryKey, tx);
    }

    public LegacyDirectoryTreeLookup getLegacyDirectoryTreeLookup(final byte[] key, final long pointOfViewLsn)
    {
        // Only an index with inline 2.x versioned keys is accepted; for any other index checkState
        // throws IllegalStateException. The iteration from key is neither exact-match nor
        // descending, in getDirectoryTreeIterator's argument order.
        Preconditions.checkState(directoryTreeIndex.getVersionMode() == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X, "Target index is not a legacy directory tree index.");
        return new LegacyDirectoryTreeLookup(directoryTreeIndex.iterate(key, false, true), pointOfViewLsn);
    }

    public DirectoryTreeIterator getDirectoryTreeIterator(final byte[] key, boolean exactMatch, boolean ascending)
    {
        return directoryTreeIndex.iterate(key, exactMatch, ascending);
    }

    public EntryIterator getFileIdIterator(LogSequenceNumber primaryKey, ByteString volumeName, byte[] fromKey)
    {
        final DirectoryTreeIterator iterator = fileIdIndex.iterate(primaryKey, fromKey, MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
        // Rows are resolved lazily, each one through metadataReader only when
        // FileIdEntryIterator.nextEntry reaches it.
        return new FileIdEntryIterator(this, iterator, primaryKey);
    }

    public EntryIterator getDirectoryEntryIterator(LogSequenceNumber primaryKey, ByteString volumeName, byte[] fromKey, byte[] toKey, int flags, long snapshotVersion)
    {
        // A flags value of 0 or below is replaced by Integer.MAX_VALUE. The database name is read
        // from the database, so setDatabase must have run.
        return new com.peldavik.metadata.accounting.DirectoryTreeIterator(directoryTreeIndex, metadataReader, volumeName, database.getNameBytes(), primaryKey, snapshotVersion, fromKey, toKey,
                flags > 0 ? flags : Integer.MAX_VALUE);
    }

    public EntryIterator getDirectoryTreeEntryIterator(ByteString volumeName, byte[] fromKey, byte[] toKey, int flags, long snapshotVersion)
    {
        // The lookup receives this accessor itself and does its reads through it.
        return new DirectoryTreeEntryLookup(volumeName, this, fromKey, toKey, flags, snapshotVersion);
    }

    public boolean hasFileId(long fileId) {
        byte[] key = FileIdKeys.toKey(fileId);
        // Answers by starting a directory tree index scan at the file id's key and checking for
        // any row; try-with-resources closes the iterator in both outcomes.
        try (DirectoryTreeIterator iterator = directoryTreeIndex.iterateFrom(null, key, null, true);) {
            return iterator.hasNext();
        }
    }
    
    /**
     * @param fileId
     *            the identifier of the directory whose parent id is required
     * @return the parent file identifier
     * @throws ErrorResponseException
     */
    public long getParentId(long fileId, ReadTransaction tx) throws ErrorResponseException
    {
        // The root does not have a parent directory.
        if(fileId == 1)
        {
            return 0;
        }

        // A parent id is returned only when the file id entry exists and lists exactly one parent;
        // a missing entry, or one with zero or several parents, is reported as corrupted metadata.
        final MRCDATAMODEL$FileIdIndexEntry entry = getFileIdIndexEntryById(fileId, tx);
        if (entry == null || entry.getParentIdCount() != 1)
        {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "corrupted metadata: cannot retrieve parent ID of directory " + fileId);
        }
        return entry.getParentId(0);
    }

    public MRCDATAMODEL$FileIdIndexEntry getFileIdIndexEntryById(long fileId, ReadTransaction tx)
    {
        return fileIdIndex.getEntry(fileId, tx);
    }

    public void putFileIdIndexEntry(long fileId, MRCDATAMODEL$FileIdIndexEntry entry, WriteTransaction t)
    {
        fileIdIndex.putEntry(fileId, entry, t);
    }

    public void putFileIdIndexEntryByKey(byte[] entryKey, MRCDATAMODEL$FileIdIndexEntry entry, WriteTransaction t) {
        assert entryKey != null;
        fileIdIndex.putEntryByKey(entryKey, entry, t);
    }

    public void deleteFileIdIndexEntry(long fileId, WriteTransaction t)
    {
        fileIdIndex.deleteEntry(fileId, t);
    }

    public void deleteFileIdIndexEntryByKey(byte[] entryKey, WriteTransaction t)
    {
        fileIdIndex.deleteEntryByKey(entryKey, t);
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry getDirectoryTreeIndexEntry(long parentFileId, ByteString fileName, long rowVersion, ReadTransaction tx)
    {
        // The versioned lookup is passed through ifNotDeletedBy with a null row version, unlike
        // getDirectoryTreeEntry, which returns the index result unfiltered.
        return DirectoryTreeEntries.ifNotDeletedBy(directoryTreeIndex.getEntryWithVersion(parentFileId, fileName, rowVersion, null, tx), null);
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry getDirectoryTreeEntryByKey(byte[] key, ReadTransaction tx)
    {
        return DirectoryTreeEntries.ifNotDeletedBy(directoryTreeIndex.getEntryByKey(key, null, tx), null);
    }
    
    public MRCDATAMODEL$DirectoryTreeIndexEntry getDirectoryTreeEntry(long parentFileId, ByteString fileName, long rowVersionIfExpected, ReadTransaction tx)
    {
        // With inline versions the row version is part of the key and is used; without them
        // rowVersionIfExpected is ignored.
        switch (directoryTreeIndex.getVersionMode())
        {
            case WITH_INLINE_VERSION_2X:
                return directoryTreeIndex.getEntryWithVersion(parentFileId, fileName, rowVersionIfExpected, null, tx);
            case NO_INLINE_VERSION:
                return directoryTreeIndex.getEntry(parentFileId, fileName, null, tx);
            default:
                throw new UnsupportedOperationException("Unknown key type: " + directoryTreeIndex.getVersionMode());
        }
    }
    
    public MRCDATAMODEL$DirectoryTreeIndexEntry getDirectoryTreeEntryAt(byte[] entryKey, LogSequenceNumber primaryKey, Long mustMatchRowVersion, ReadTransaction tx)
    {
        return DirectoryTreeEntries.ifNotDeletedBy(directoryTreeIndex.getEntryByKey(entryKey, primaryKey, tx), mustMatchRowVersion);
    }

    public void putDirectoryTreeEntry(long parentFileId, ByteString fileName, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteTransaction t)
    {
        // An entry holds either inline metadata or a file id reference, not both; this is checked
        // only with assertions enabled.
        assert !entry.hasMetadata() || !entry.hasFileId();
        directoryTreeIndex.putEntry(parentFileId, fileName, entry, t);
    }

    /**
     * Moves the metadata of a file id index entry into its directory tree entry. Returns false if the
     * directory tree entry is missing, already holds metadata or points to another file id.
     */
    public boolean migrateFileIdEntryToDirectoryTree(byte[] entryKey, MRCDATAMODEL$FileIdIndexEntry idxEntry, ReadTransaction tx) {
        // The file id entry must name exactly one parent and one non-empty file name and must
        // carry metadata, since those values locate and fill the tree entry.
        assert idxEntry.getParentIdCount() == 1;
        assert idxEntry.getFileNameCount() == 1 && !idxEntry.getFileName(0).isEmpty();
        assert idxEntry.hasMetadata();

        long parentFileId = idxEntry.getParentId(0);
        ByteString fileName = idxEntry.getFileName(0);
        MRCDATAMODEL$FileMetadata fileMetadata = idxEntry.getMetadata();

        byte[] treeKey = IndexKeys.directoryTreeKey(parentFileId, fileName);
        MRCDATAMODEL$DirectoryTreeIndexEntry entry = getDirectoryTreeEntryByKey(treeKey, tx);
        // An entry that already holds metadata is left alone, so repeating the migration returns
        // false instead of overwriting.
        if (entry == null || entry.hasMetadata()) {
            return false;
        } else if (fileMetadata.getPosixAttrs().getId() != entry.getFileId()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Directory tree index entry %d:%s points to file id %d, which doesn't match the metadata from the file id index: %s",
                parentFileId, fileName.toStringUtf8(), entry.getFileId(), fileMetadata);
            return false;
        } else {
            // inline file meta data into directory tree and remove record from file id index
            directoryTreeIndex.putEntryByKey(treeKey, 
                    entry.toBuilder().clearFileId().setMetadata(fileMetadata).build(), tx);
            // The file id index entry keeps its parent and name and only loses its metadata. The
            // tree entry written just before had its file id cleared, so it holds metadata only,
            // as putDirectoryTreeEntry requires.
            fileIdIndex.putEntryByKey(entryKey, idxEntry.toBuilder().clearMetadata().build(), tx);
            return true;
        }
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry readDirectoryTreeEntry(int layoutVersion, long nodeId, ByteString fileName, ReadTransaction tx)
    {
        // Works from the layout version given rather than the open index: the index id and key
        // type are derived from it, so the index of another layout can be read. Only unversioned
        // keys are handled, and any other key type throws.
        int indexId = VolumeLayout.indexBase(layoutVersion);
        DirectoryTreeKeyType keyType = VolumeLayout.getDirectoryTreeKeyType(layoutVersion);
        switch(keyType)
        {
            case NO_INLINE_VERSION:
                byte[] key = IndexKeys.directoryTreeKey(nodeId, fileName);
                return (MRCDATAMODEL$DirectoryTreeIndexEntry) tx.readMessage(indexId, (LogSequenceNumber) null, key,
                        (Message) MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
            default:
                throw new UnsupportedOperationException("Unknown key type: " + keyType);
        }
    }

    public void writeDirectoryTreeEntry(int layoutVersion, long nodeId, ByteString fileName, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteTransaction t)
    {
        // Uses the same derivation as readDirectoryTreeEntry; the entry is stored as serialized
        // bytes together with the message itself.
        int indexId = VolumeLayout.indexBase(layoutVersion);
        DirectoryTreeKeyType keyType = VolumeLayout.getDirectoryTreeKeyType(layoutVersion);
        switch(keyType)
        {
            case NO_INLINE_VERSION:
                byte[] key = IndexKeys.directoryTreeKey(nodeId, fileName);
                t.putMessage(indexId, key, entry.toByteArray(), entry);
                return;
            default:
                throw new UnsupportedOperationException("Unknown key type: " + keyType);
        }
    }

    public boolean isIndexEmpty(final int layoutVersion)
    {
        int indexId = VolumeLayout.indexBase(layoutVersion);
        // Scans the index of the given layout with no start key and reports it empty when the
        // first hasNext is false, without reading any row.
        try (DirectoryTreeIterator it = database.iterate(indexId, null, null, false, null, false, true, MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null))
        {
            return !it.hasNext();
        }
    }

    public void putDirectoryTreeEntryWithVersion(long parentFileId, ByteString fileName, long rowVersion, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteTransaction t)
    {
        assert !entry.hasMetadata() || !entry.hasFileId();
        directoryTreeIndex.putEntryWithVersion(parentFileId, fileName, rowVersion, entry, t);
    }

    public void putDirectoryTreeEntryByKey(byte[] entryKey, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteTransaction t) {
        assert entryKey != null;
        directoryTreeIndex.putEntryByKey(entryKey, entry, t);
    }

    public void deleteDirectoryTreeEntry(long parentFileId, ByteString fileName, WriteTransaction t)
    {
        // Deleting by parent and name alone is asserted only for unversioned keys;
        // inline-versioned indexes are reached through deleteDirectoryTreeEntryWithVersion or
        // deleteDirectoryTreeEntryByKey.
        assert directoryTreeIndex.getVersionMode() == DirectoryTreeKeyType.NO_INLINE_VERSION;
        directoryTreeIndex.deleteEntry(parentFileId, fileName, t);
    }

    public void deleteDirectoryTreeEntryWithVersion(long parentFileId, ByteString fileName, long rowVersion, WriteTransaction t)
    {
        directoryTreeIndex.deleteEntryWithVersion(parentFileId, fileName, rowVersion, t);
    }

    public void deleteDirectoryTreeEntryByKey(final byte[] entryKey, WriteTransaction t)
    {
        directoryTreeIndex.deleteByKey(entryKey, t);
    }

    public boolean hasErrorDetails(long fileId, ReadTransaction tx)
    {
        return errorDetailsIndex.hasErrorDetails(fileId, tx);
    }

    public MRCDATAMODEL$FileErrorDetails getErrorDetails(long fileId, ReadTransaction tx)
    {
        return errorDetailsIndex.getErrorDetails(fileId, tx);
    }

    public DirectoryTreeIterator getErrorDetailsIterator(final byte[] fromKey, ReadTransaction tx)
    {
        return errorDetailsIndex.iterate(fromKey, tx);
    }

    public FileEntry getFileEntry(long fileId, LogSequenceNumber primaryKey)
    {
        // File ids must be positive; the FileEntry pairs the id with whatever the dynamic metadata
        // index returns for it at primaryKey.
        assert (fileId > 0) : "Illegal file Id: " + fileId;
        return new FileEntry(fileId, dynamicMetadataIndex.getMetadata(fileId, primaryKey));
    }

    public FileEntry readFileEntry(long fileId, LogSequenceNumber primaryKey, ReadTransaction tx)
    {
        assert (fileId > 0) : "Illegal file Id: " + fileId;
        // Unlike getFileEntry, this read goes through the given transaction.
        return new FileEntry(fileId, dynamicMetadataIndex.readMetadata(fileId, primaryKey, tx));
    }

    public FileEntry getFileEntryByVersion(long fileId, LogSequenceNumber primaryKey, ReadTransaction tx)
    {
        assert (fileId > 0) : "Illegal file Id: " + fileId;
        return new FileEntry(fileId, dynamicMetadataIndex.readMetadata(fileId, primaryKey, tx));
    }

    public void putDynamicFileMetadata(long fileId, MRCDATAMODEL$DynamicFileMetadata metadata, WriteTransaction t)
    {
        dynamicMetadataIndex.putMetadata(fileId, metadata, t);
    }

    public void deleteDynamicFileMetadata(long fileId, WriteTransaction t)
    {
        // The dynamic metadata and the error details for the file are both deleted on the same
        // transaction t.
        dynamicMetadataIndex.deleteMetadata(fileId, t);
        ErrorDetailsIndex.remove(fileId, t);
    }

    public Volume getDatabase()
    {
        return database;
    }

    public VolumeLayout getLayout()
    {
        return layout;
    }

    public static boolean isLayoutTypeOne(int layoutType)
    {
        return layoutType == 5 || layoutType == 1;
    }

    public static boolean isLayoutTypeTwo(int layoutType)
    {
        return layoutType == 6 || layoutType == 2;
    }

    public static boolean isLayoutTypeThree(int layoutType)
    {
        return layoutType == 7 || layoutType == 3;
    }

    public DirectoryTreeRecord readDirectoryTreeRecord(DirectoryTreeRow directoryTreeKey, LogSequenceNumber pointOfViewLsn, Long mustMatchRowVersion, boolean ascending, ReadTransaction txn)
    {
        try
        {
            // The key is validated before anything is parsed from it.
            IndexKeys.checkKey(directoryTreeKey.getKey());
            MRCDATAMODEL$DirectoryTreeIndexEntry entry = directoryTreeKey.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());

            // In a descending scan, an entry carrying a deleting request id is hidden unless
            // mustMatchRowVersion equals that id. With id 7, a mustMatchRowVersion of 7 keeps the
            // entry, while null or 8 returns null. Ascending scans never take this path.
            if (!ascending && entry.getDeletedByRpcRequestId() > 0
                && (mustMatchRowVersion == null || mustMatchRowVersion != entry.getDeletedByRpcRequestId()))
            {
                return null;
            }

            // Parent id, name and row version are all decoded from the same key bytes.
            final long parentFileId = IndexKeys.getParentId(directoryTreeKey.getKey());
            final ByteString fileName = IndexKeys.getFileName(directoryTreeKey.getKey());
            final long rowVersion = IndexKeys.getRowVersion(directoryTreeKey.getKey());

            // onlyDeleted marks a pure tombstone: no metadata, no file id and the deleted flag
            // set. deleted is true only for a flagged entry that still carries data. An entry with
            // metadata and deleted=true gives onlyDeleted false and deleted true, while a bare
            // flagged entry gives true and false.
            final boolean onlyDeleted = !entry.hasMetadata() && !entry.hasFileId() && entry.hasDeleted() && entry.getDeleted();
            final boolean deleted = !onlyDeleted && entry.getDeleted();

            // The resolved metadata is computed even for tombstones. The raw key is kept in the
            // record so callers can reread the entry, as getFileByIdAndParent does.
            return new DirectoryTreeRecord(parentFileId, fileName, rowVersion,
                metadataReader.toResult(entry, directoryTreeKey.getKey(), parentFileId, fileName, pointOfViewLsn, txn, true), onlyDeleted, deleted, directoryTreeKey.getKey());
        }
        catch(TransactionAbortException | ErrorResponseException e)
        {
            // Checked transaction and response errors reach callers as a RuntimeException with the
            // original as its cause.
            throw new RuntimeException(e);
        }
    }
}
