package com.peldavik.data.ondisk;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.data.storage.MetadataFileV1;
import com.peldavik.data.storage.MetadataFileV2;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GlobalTypes$DeviceClass;
import com.peldavik.proto.Storage$FileVersionMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The files of one device that are open on disk, by storage file id. V1 files keep their metadata
 * in the metadata file; V2 and V3 files keep the file metadata in a 4 KiB header in front of the
 * data (V3 also stores each block's data length).
 */
public class DeviceFileTable {
    private static final long HEADER_SIZE = 4096L;

    private final StorageContext store;
    private final GlobalTypes$DeviceClass deviceClass;
    private final String[] metricTags;
    private final String latencyTag;
    private final ConcurrentMap<String, FileOnDisk> openFiles = new ConcurrentHashMap<>();

    public DeviceFileTable(StorageContext store, GlobalTypes$DeviceClass deviceClass,
            String[] metricTags, String latencyTag) {
        this.store = store;
        this.deviceClass = deviceClass;
        this.metricTags = metricTags;
        this.latencyTag = latencyTag;
    }

    /** The open file, opened (and created when new) on first use. */
    public synchronized FileOnDisk open(String fileId, ObjectRange layout)
            throws IOException, ErrorResponseException, LogicalSizeMismatchException {
        FileOnDisk file = openFiles.get(fileId);
        if (file == null) {
            file = create(fileId, layout);
            file.open();
            openFiles.put(fileId, file);
        }
        return file;
    }

    private FileOnDisk create(String fileId, ObjectRange layout) {
        final FILEDATAMODEL$PersistentFormat format = layout.getPersistentFormat();
        final String metaPath = store.getMetadataPath(fileId, format);
        final DirectIoFile dataFile = new DirectIoFile(store.getDataPath(fileId, format));
        final boolean v1 = format == FILEDATAMODEL$PersistentFormat.V1_METADATA_FILE;
        final MetadataFile metadataFile = v1 ? new MetadataFileV1(metaPath)
                : new MetadataFileV2(dataFile, HEADER_SIZE, metaPath);
        return new FileOnDiskSeparateCrc(metadataFile, dataFile, metaPath,
                layout.getObjectSizeBytes(), layout.getBlockSizeBytes(), layout.getCrcType(),
                layout.getExtensions(), deviceClass, metricTags, latencyTag,
                format == FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH,
                v1 ? 0L : HEADER_SIZE);
    }

    /** The file if it is open, else null. */
    public FileOnDisk get(String fileId) {
        return openFiles.get(fileId);
    }

    /** Whether a closed file has no data on the device yet. */
    public boolean isNewFile(String fileId, ObjectRange layout) {
        return !openFiles.containsKey(fileId)
                && !new File(store.getDataPath(fileId, layout.getPersistentFormat())).exists();
    }

    public boolean isOpen(String fileId) {
        return openFiles.containsKey(fileId);
    }

    /**
     * Closes an open file; a deleted file only has its files closed, without flushing its
     * metadata. Returns whether the file was open.
     */
    public synchronized boolean close(String fileId, boolean deleted) {
        FileOnDisk file = openFiles.remove(fileId);
        if (file == null) {
            return false;
        }
        if (deleted) {
            file.closeFiles();
        } else {
            file.close();
        }
        return true;
    }

    /** Deletes the data and metadata file of a closed file; returns whether anything was deleted. */
    public Object deleteFile(String fileId, FILEDATAMODEL$PersistentFormat format) throws IOException {
        boolean deleted = Files.deleteIfExists(new File(store.getDataPath(fileId, format)).toPath());
        deleted |= Files.deleteIfExists(new File(store.getMetadataPath(fileId, format)).toPath());
        return deleted;
    }

    /** The file metadata of a file on disk without opening it; null if it has none. */
    public Storage$FileVersionMetadata readMetadata(String fileId, FILEDATAMODEL$PersistentFormat format)
            throws IOException {
        final String dataPath = store.getDataPath(fileId, format);
        final String metaPath = store.getMetadataPath(fileId, format);
        DirectIoFile dataFile = null;
        MetadataFile metadataFile;
        if (format == FILEDATAMODEL$PersistentFormat.V1_METADATA_FILE) {
            metadataFile = new MetadataFileV1(metaPath);
        } else {
            dataFile = DirectIoFile.openFile(dataPath, 0);
            metadataFile = new MetadataFileV2(dataFile, HEADER_SIZE, metaPath);
        }
        try {
            if (!new File(metaPath).exists()) {
                throw new FileNotFoundException(metaPath);
            }
            metadataFile.load();
            return metadataFile.hasMetadata() ? metadataFile.getMetadata() : null;
        } finally {
            metadataFile.close();
            if (dataFile != null) {
                dataFile.close();
            }
        }
    }

    /** Sets the length of a closed file's data file. */
    public void truncate(String fileId, FILEDATAMODEL$PersistentFormat format, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(store.getDataPath(fileId, format), "rw")) {
            file.setLength(size);
        }
    }

    /** The EC shard file of a file (kept as a plain V1 data file). */
    public EcFile getEcFile(String fileId, ObjectRange layout) {
        return new EcFile(store.getDataPath(fileId, FILEDATAMODEL$PersistentFormat.V1_METADATA_FILE),
                layout.getBlockSizeBytes());
    }

    /** A file assembled from EC shards and records: each call extends the file to what it covers. */
    public static class EcFile {
        private final String path;
        private final int blockSize;

        EcFile(String path, int blockSize) {
            this.path = path;
            this.blockSize = blockSize;
        }

        private void extendTo(long length) {
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                if (file.length() < length) {
                    file.setLength(length);
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        /** Reserves shard shardIndex of shardSize bytes of the stripe starting at startBlock. */
        public void writeShard(long startBlock, int shardIndex, long shardSize) {
            extendTo(startBlock * blockSize + (shardIndex + 1) * shardSize);
        }

        public void updateEcRecord(long offset, int ecRecordSize) {
            extendTo(offset + ecRecordSize);
        }

        public void setFileSize(long sizeInBytes) {
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                file.setLength(sizeInBytes);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        /** Forces the file to disk. */
        public void finish() throws IOException {
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                file.getFD().sync();
            }
        }
    }
}
