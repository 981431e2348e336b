package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.asyncreplication.FileIdentity;
import com.peldavik.metadata.attributes.AccountingLogEntry;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What one journal entry of the source changes of one file: its metadata and its names. flush
 * writes them on the mirror with the metadata prepared by the replayer (source sizes and layout
 * dropped, a stub for regular files); a file the source deleted is forgotten and its data queued
 * for deletion.
 */
class MirrorFileEntry {

    /** A directory tree record of the file; key null when only parent and name are known. */
    private static final class Name {
        final long parentId;
        final ByteString fileName;
        final byte[] key;
        final MRCDATAMODEL$DirectoryTreeIndexEntry entry;

        Name(long parentId, ByteString fileName, byte[] key, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
            this.parentId = parentId;
            this.fileName = fileName;
            this.key = key;
            this.entry = entry;
        }
    }

    final MirrorReplayer owner;
    final long fileId;
    /** The file on the mirror before this entry; null for a file new to the mirror. */
    private final FileMetadataRecord target;
    /** The file on the mirror after flush. */
    private FileMetadataRecord source;
    /** The metadata the source wrote for the file in this entry, null if it wrote none. */
    private MRCDATAMODEL$FileMetadata metadata;
    private byte[] fileIdKey;
    private MRCDATAMODEL$FileIdIndexEntry fileIdEntry;
    private boolean deleted;
    private final List<Name> names = new ArrayList<>();

    MirrorFileEntry(MirrorReplayer owner, long fileId, MetadataSession session) {
        this.owner = owner;
        this.fileId = fileId;
        this.target = session.getFileById(fileId);
    }

    MirrorFileEntry(MirrorReplayer owner, long fileId, long parentId, ByteString fileName,
            MRCDATAMODEL$DirectoryTreeIndexEntry indexEntry, FileMetadataRecord record) {
        this.owner = owner;
        this.fileId = fileId;
        this.target = record;
        addName(parentId, fileName, null, indexEntry);
    }

    /** A file id index record of the file: its new metadata, or its deletion (no value). */
    void update(DbRecordEntry entry, MetadataSession session) throws InvalidProtocolBufferException {
        if (entry.getValue() == null) {
            deleted = true;
            return;
        }
        deleted = false;
        fileIdKey = entry.getKey();
        fileIdEntry = MRCDATAMODEL$FileIdIndexEntry.parseFrom(entry.getValue());
        if (fileIdEntry.hasMetadata()) {
            metadata = fileIdEntry.getMetadata();
        }
    }

    /** A further name of the file written by the same entry. */
    void addName(DbRecordEntry record, long parentId, ByteString fileName, MetadataSession session)
            throws InvalidProtocolBufferException {
        addName(parentId, fileName, record.getKey(), record.getValue() == null ? null
                : MRCDATAMODEL$DirectoryTreeIndexEntry.parseFrom(record.getValue()));
    }

    private void addName(long parentId, ByteString fileName, byte[] key, MRCDATAMODEL$DirectoryTreeIndexEntry entry) {
        names.add(new Name(parentId, fileName, key, entry));
        if (entry != null && entry.hasMetadata()) {
            metadata = entry.getMetadata();
        }
    }

    void flush(JournalEntry logEntry, Set<AccountingLogEntry> accountingEntries, List pendingEntries,
            MetadataSession session) {
        if (deleted) {
            if (target != null && target.getFileType() != FileType.DIRECTORY) {
                target.clearHardLinks();
                FILEDATAMODEL$FileStorageDescriptor descriptor = owner.storageHandle.forget(session, target);
                if (descriptor != null) {
                    // the data goes once the deletion is committed
                    pendingEntries.add(new FileIdentity(logEntry.getLsn(), fileId, descriptor));
                }
            } else if (target != null) {
                session.deleteFileRecord(target);
            }
            return;
        }
        source = metadata != null ? owner.prepareFileMetadata(target, metadata, session) : target;
        MRCDATAMODEL$FileMetadata prepared = source != null ? source.toFileMetadata() : null;
        if (fileIdEntry != null) {
            session.putFileIdEntry(fileIdKey, fileIdEntry.hasMetadata() && prepared != null
                    ? fileIdEntry.toBuilder().setMetadata(prepared).build() : fileIdEntry);
        }
        for (Name name : names) {
            if (name.entry == null) {
                // the source removed this name: a record without value removes it
                if (name.key != null) {
                    session.removeKey(name.key);
                } else {
                    session.removeEntry(name.parentId, name.fileName);
                }
                continue;
            }
            MRCDATAMODEL$DirectoryTreeIndexEntry entry = name.entry.hasMetadata() && prepared != null
                    ? name.entry.toBuilder().setMetadata(prepared).build() : name.entry;
            if (name.key != null) {
                session.putDirectoryEntryByKey(name.key, entry);
            } else {
                session.putDirectoryEntry(name.parentId, name.fileName, entry);
            }
        }
    }

    /** The file as the mirror has it after flush (the source's state); null before flush. */
    FileMetadataRecord getSource() {
        return source;
    }

    /** The file as the mirror had it before this entry; null for a new file. */
    FileMetadataRecord getTarget() {
        return target;
    }
}
