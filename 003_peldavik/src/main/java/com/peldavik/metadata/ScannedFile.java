package com.peldavik.metadata;

import com.peldavik.maintenance.ErasedFile;
import com.peldavik.maintenance.FileRecord;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.task.throttle.KeyedItem;

/**
 * One file found by a scan of a volume's file id index, keyed by its file id: its metadata record
 * (null if the index entry holds none), its storage descriptor (null if it has no data) and the
 * index entry it was read from.
 */
public class ScannedFile implements KeyedItem, ErasedFile, FileRecord {
    private final long fileId;
    private final FileMetadataRecord metadata;
    private final FILEDATAMODEL$FileStorageDescriptor descriptor;
    private final long lastScrubTimestampS;
    private final MRCDATAMODEL$FileIdIndexEntry indexEntry;

    public ScannedFile(long fileId) {
        this(fileId, null);
    }

    public ScannedFile(long fileId, FileMetadataRecord metadata) {
        this(fileId, metadata, null, 0);
    }

    public ScannedFile(long fileId, FileMetadataRecord metadata, FILEDATAMODEL$FileStorageDescriptor descriptor,
            long lastScrubTimestampS) {
        this(fileId, metadata, descriptor, lastScrubTimestampS, null);
    }

    public ScannedFile(long fileId, FileMetadataRecord metadata, FILEDATAMODEL$FileStorageDescriptor descriptor,
            long lastScrubTimestampS, MRCDATAMODEL$FileIdIndexEntry indexEntry) {
        this.fileId = fileId;
        this.metadata = metadata;
        this.descriptor = descriptor;
        this.lastScrubTimestampS = lastScrubTimestampS;
        this.indexEntry = indexEntry;
    }

    @Override
    public Comparable getKey() {
        return fileId;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    public FileMetadataRecord getMetadata() {
        return metadata;
    }

    @Override
    public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
        return descriptor;
    }

    @Override
    public long getFileSize() {
        return metadata == null ? 0 : metadata.getSize();
    }

    public long getLastScrubTimestampS() {
        return lastScrubTimestampS;
    }

    /** The file id index entry the file was read from (the default instance if not known). */
    public MRCDATAMODEL$FileIdIndexEntry getIndexEntry() {
        return indexEntry == null ? MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance() : indexEntry;
    }

    @Override
    public String toString() {
        return "file " + fileId;
    }
}
