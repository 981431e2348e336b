/*
 * Groups the records of one journal entry by file id, so that each file is processed once per
 * entry however many records touch it. Records sent to applyUpdate and to applyDirectoryEntry both
 * create a MirrorFileEntry the first time an id appears and otherwise add to the existing one.
 * After every record of the entry has been fed in, flushAll writes all entries in ascending id
 * order. The source and target getters then expose each entry's records to the accounting pass.
 */
package com.peldavik.metadata.mirror;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.AccountingLogEntry;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects the file entries of a journal entry by file id.
 */
class MirrorFileIndex {

    /**
     * Replayer passed to every MirrorFileEntry created here; also used to rewrite directory keys
     * below the root.
     */
    final MirrorReplayer owner;

    /**
     * Holds at most one entry per file id; lives only as long as the journal entry being replayed.
     */
    private final Map<Long, MirrorFileEntry> entriesById;

    MirrorFileIndex(MirrorReplayer owner) {
        this.owner = owner;
        // TreeMap for a defined, sorted order
        this.entriesById = new TreeMap<>();
    }

    void applyUpdate(DbRecordEntry entry, MetadataSession session) throws InvalidProtocolBufferException {
        // Guava reads the first eight key bytes as a big-endian long, so a key shorter than eight
        // bytes throws IllegalArgumentException.
        long fileId = Longs.fromByteArray(entry.getKey());

        MirrorFileEntry mirrorFileEntry = entriesById.get(fileId);
        if (mirrorFileEntry == null) {
            assert fileId > 0;
            mirrorFileEntry = new MirrorFileEntry(owner, fileId, session);
            entriesById.put(fileId, mirrorFileEntry);
        }
        // Runs for new entries too, so the record that created an entry is also applied to it.
        mirrorFileEntry.update(entry, session);
    }

    void applyDirectoryEntry(DbRecordEntry entry, MetadataSession session)
            throws InvalidProtocolBufferException, ErrorResponseException {

        // Root-level keys (parent id 0) get the source root name replaced by the target volume
        // UUID before parent and name are parsed from them.
        byte[] remoteKey = owner.rewriteKey(entry);
        DbRecordEntry remoteKeyIndexRecord =
                new DbRecordEntry(entry.getIndexId(), remoteKey, entry.getValue());

        long parentId = IndexKeys.getParentId(remoteKey);
        ByteString fileName = IndexKeys.getFileName(remoteKey);

        FileMetadataRecord record;
        MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry = null;
        long fileId;
        // A record without a value makes the session create the file under parent and name; if
        // createFile returns null, the whole record is skipped and nothing is indexed.
        if (remoteKeyIndexRecord.getValue() == null) {
            record = session.createFile(parentId, fileName, 0, null);

            if (record == null) {
                return;
            }

            assert (record != null) : parentId + "/" + fileName.toStringUtf8();
            fileId = record.getId();
            assert (fileId > 0);
            assert (indexEntry == null);
        } else {
            indexEntry = MRCDATAMODEL$DirectoryTreeIndexEntry.parseFrom(
                    remoteKeyIndexRecord.getValue());
            // The id comes from the embedded metadata's POSIX attributes when metadata is present,
            // otherwise from the entry's own file id field.
            fileId = indexEntry.hasMetadata() ?
                    indexEntry.getMetadata().getPosixAttrs().getId() :
                    indexEntry.getFileId();
            record = session.getFileById(fileId);
            assert (fileId > 0) : indexEntry;
        }

        // A second directory record for an id already seen adds its name to the existing entry
        // instead of replacing it.
        MirrorFileEntry mirrorFileEntry = entriesById.get(fileId);
        if (mirrorFileEntry == null) {
            assert (fileId > 0);
            entriesById.put(fileId, new MirrorFileEntry(owner, fileId, parentId, fileName,
                    indexEntry, record));
        } else {
            // file already known: add this name
            mirrorFileEntry.addName(remoteKeyIndexRecord, parentId,
                    fileName, session);
        }
    }

    /**
     * Must run after all records of the entry are applied; the TreeMap makes the flush order
     * ascending by file id.
     */
    public void flushAll(JournalEntry logEntry, Set<AccountingLogEntry> accountingEntries,
                         List pendingEntries, MetadataSession session) {
        for (MirrorFileEntry entry: entriesById.values()) {
            entry.flush(logEntry, accountingEntries,
                    pendingEntries, session);
        }
    }

    /**
     * Returns null for ids that no record of the current journal entry touched.
     */
    public FileMetadataRecord getSourceRecord(long fileId) {
        MirrorFileEntry mirrorFileEntry = entriesById.get(fileId);
        if (mirrorFileEntry == null) {
            return null;
        }
        return mirrorFileEntry.getSource();
    }


    /**
     * Null in the same case as getSourceRecord.
     */
    public FileMetadataRecord getTargetRecord(long fileId) {
        MirrorFileEntry mirrorFileEntry = entriesById.get(fileId);
        if (mirrorFileEntry == null) {
            return null;
        }
        return mirrorFileEntry.getTarget();
    }
}
