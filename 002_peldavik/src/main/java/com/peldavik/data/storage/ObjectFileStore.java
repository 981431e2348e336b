/*
 * Maps a file id and persistent format to on-disk files through FilePathResolver, then opens,
 * reads, probes, deletes or patches them. The V1 format keeps metadata in its own file, read
 * through MetadataFileV1. V2 and V3 are handled alike: one DirectIoFile at the data path is both
 * the data file and the backing of a MetadataFileV2 with a 4096-byte block size. openFile and
 * openMetadata hand back objects for the caller to use, while readMetadata and bumpVersionByte
 * open and close their files within the call. Each format switch throws for any format other than
 * these three.
 */
package com.peldavik.data.storage;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.data.ondisk.MetadataFile;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GlobalTypes$DeviceClass;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.Storage$FileVersionMetadata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

public class ObjectFileStore {
  /**
   * Block size given to every MetadataFileV2 built here.
   */
  public static final long DEFAULT_BLOCK_SIZE = 4096;
  private final FilePathResolver pathResolver;
  private final GlobalTypes$DeviceClass deviceClass;
  private final String[] storagePaths;
  private final String deviceId;
  private static final int NO_FLAGS = 0;
  /**
   * Static, so shared by all instances. Counts deletes that found the data file already gone,
   * which deleteFiles treats as a normal outcome rather than an error.
   */
  private static final Metric deleteAlreadyDeletedDataMetric = new Metric("/osd/storage/delete_already_deleted_file", Metrics$MetricDescription$Unit.NO_UNIT,
                                                                          "Deletes that encountered an already-deleted data file");
  /**
   * Same as the data-file counter, but for the metadata file.
   */
  private static final Metric deleteAlreadyDeletedMetadataMetric = new Metric("/osd/storage/delete_already_deleted_metadata_file", Metrics$MetricDescription$Unit.NO_UNIT,
                                                                              "Deletes that encountered an already-deleted metadata file");

  ObjectFileStore(FilePathResolver pathResolver, GlobalTypes$DeviceClass deviceClass, String[] storagePaths, String deviceId) {
    this.pathResolver = pathResolver;
    this.deviceClass = deviceClass;
    this.storagePaths = storagePaths;
    this.deviceId = deviceId;
  }

  /**
   * Builds a DiskObjectFile from the version info (read-only flag, object and block sizes, CRC
   * type, extensions) and this store's device class, storage paths and device id. The object size
   * is narrowed to int by the cast.
   */
  public ObjectFile openFile(String fileId, FileVersionInfo fileVersionMetadata) {
    boolean readOnly = fileVersionMetadata.isReadOnly();
    switch (fileVersionMetadata.getPersistentFormat()) {
    case V1_METADATA_FILE:
      final String metadataPath = pathResolver.getMetadataPath(fileId, fileVersionMetadata.getPersistentFormat());
      // V1 pairs a MetadataFileV1 at the metadata path with a separate DirectIoFile at the data
      // path, and passes 0 as the final argument.
      return new DiskObjectFile(new MetadataFileV1(metadataPath),
                            new DirectIoFile(pathResolver.getDataPath(fileId, fileVersionMetadata.getPersistentFormat())), metadataPath,
                            (int) fileVersionMetadata.getObjectSizeBytes(),
                            fileVersionMetadata.getBlockSizeBytes(),
                            fileVersionMetadata.getCrcType(), fileVersionMetadata.getExtensions(), deviceClass,
                            storagePaths, deviceId, readOnly, 0L);
    case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
    case V2_METADATA_HEADER_4K:
      //noinspection resource
      final DirectIoFile mainFile = new DirectIoFile(pathResolver.getDataPath(fileId, fileVersionMetadata.getPersistentFormat()));
      final String metaPath = pathResolver.getMetadataPath(fileId, fileVersionMetadata.getPersistentFormat());
      // The same DirectIoFile instance is both the MetadataFileV2 backing and the data file. The
      // final argument is 4096, equal to DEFAULT_BLOCK_SIZE, where V1 passes 0.
      return new DiskObjectFile(new MetadataFileV2(mainFile, DEFAULT_BLOCK_SIZE, metaPath), mainFile, metaPath,
                            (int) fileVersionMetadata.getObjectSizeBytes(), fileVersionMetadata.getBlockSizeBytes(),
                            fileVersionMetadata.getCrcType(),
                            fileVersionMetadata.getExtensions(), deviceClass, storagePaths, deviceId, readOnly,
                            4096L);
    default:
      throw new IllegalArgumentException("Unknown persistent format: " + fileVersionMetadata.getPersistentFormat());
    }
  }

  /**
   * Read metadata for file.
   *
   */
  Storage$FileVersionMetadata readMetadata(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat) throws IOException {
    // Both start null so the finally block can tell which resources were created before a failure.
    // For V1 mainFile stays null, and for an unknown format nothing is closed.
    MetadataFile metadataFile = null;
    DirectIoFile mainFile = null;
    try {
      switch (persistentFormat) {
      case V1_METADATA_FILE:
        metadataFile = new MetadataFileV1(pathResolver.getMetadataPath(fileId, persistentFormat));
        break;
      case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
      case V2_METADATA_HEADER_4K:
        String metaPath = pathResolver.getMetadataPath(fileId, persistentFormat);
        mainFile = new DirectIoFile(pathResolver.getDataPath(fileId, persistentFormat));
        // Opened with NO_FLAGS before MetadataFileV2 wraps it, so that load() below reads through
        // an open file.
        mainFile.open(NO_FLAGS);
        metadataFile = new MetadataFileV2(mainFile, DEFAULT_BLOCK_SIZE, metaPath);
        break;
      default:
        throw new IllegalArgumentException("Unknown persistent format: " + persistentFormat);
      }
      // When load finds no metadata, the method returns null rather than throwing.
      metadataFile.load();
      if (metadataFile.hasMetadata()) {
        return metadataFile.getMetadata();
      } else {
        return null;
      }
    } finally {
      // Close errors are logged and swallowed, so they neither hide an exception thrown above nor
      // replace the returned metadata. The metadata object is closed before the main file it reads
      // through.
      try {
        if (metadataFile != null) {
          metadataFile.close();
        }
      } catch (Throwable t) {
        Logging.logError(this, "Closing metadata file failed", t);
      }
      try {
        // isOpen skips the close when open() itself threw.
        if (mainFile != null && mainFile.isOpen()) {
          mainFile.close();
        }
      } catch (Throwable t) {
        Logging.logError(this, "Closing main file failed", t);
      }
    }
  }

  /**
   * Deletes the data file, then the metadata file. Returns true if at least one was removed and
   * false if both were already missing. A missing file only bumps a metric and a debug log. Any
   * other failure throws DeleteFailedException, and a failure on the data file throws before the
   * metadata file is tried.
   */
  public boolean deleteFiles(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat) throws DeleteFailedException {
    String deletedPath = pathResolver.getDataPath(fileId, persistentFormat);
    String deletedMetaPath = pathResolver.getMetadataPath(fileId, persistentFormat);
    boolean deleted = false;

    try {
      Files.delete(new File(deletedPath).toPath());
      deleted = true;
    } catch (NoSuchFileException e) {
      deleteAlreadyDeletedDataMetric.increment();
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                           "Data file '%s' cannot be deleted, because it is already missing.", deletedPath);
      }
    } catch(Throwable t) {
        throw new DeleteFailedException(this, deletedPath, t);
    }

    try {
      Files.delete(new File(deletedMetaPath).toPath());
      deleted = true;
    } catch (NoSuchFileException e) {
      deleteAlreadyDeletedMetadataMetric.increment();
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                           "Metadata file '%s' cannot be deleted, because it is already missing.", deletedMetaPath);
      }
    } catch(Throwable t) {
      throw new DeleteFailedException(this, deletedMetaPath, t);
    }

    // These checks run only when assertions are enabled.
    assert !(new File(deletedMetaPath)).exists();
    assert !(new File(deletedPath)).exists();

    return deleted;
  }

  /**
   * V1 existence is judged by its metadata file; V2 and V3 by the data file, which also holds
   * their metadata.
   */
  public boolean exists(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat) {
    switch (persistentFormat) {
    case V1_METADATA_FILE:
      return new File(pathResolver.getMetadataPath(fileId, persistentFormat)).exists();
    case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
    case V2_METADATA_HEADER_4K:
      return new File(pathResolver.getDataPath(fileId, persistentFormat)).exists();
    default:
      throw new UnsupportedOperationException("Unsupported persistent format: " + persistentFormat);
    }
  }

  /**
   * Increments the version byte at the given offset of the file, or sets it to 1 if there is no byte yet.
   */
  void bumpVersionByte(String fileId,
                       FILEDATAMODEL$PersistentFormat persistentFormat,
                       long offset) throws IOException {
    // V1 patches the metadata file; V2 and V3 patch the data file. Mode "rw" creates the file if
    // it does not exist.
    RandomAccessFile raf;
    switch (persistentFormat) {
      case V1_METADATA_FILE:
        raf = new RandomAccessFile(pathResolver.getMetadataPath(fileId, persistentFormat), "rw");
        break;
      case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
      case V2_METADATA_HEADER_4K:
        String dataPath = pathResolver.getDataPath(fileId, persistentFormat);
        raf = new RandomAccessFile(dataPath, "rw");
        break;
      default:
        throw new UnsupportedOperationException("Unsupported persistent format: " + persistentFormat);
    }
    try {
      ByteBuffer buf = ByteBuffer.allocate(1);
      // The positional read leaves the channel position unchanged. It returns -1 at or past end of
      // file, which takes the else branch.
      long bytesRead = raf.getChannel().read(buf, offset);
      if (bytesRead > 0) {
        // The three flips reuse the one-byte buffer: the first exposes the read byte for get, the
        // second resets position to 0 for put, and the third makes the new byte ready for write.
        // E.g. a stored 5 becomes 6, and a stored 127 wraps to -128 through the byte cast.
        buf.flip();
        byte version = buf.get();
        buf.flip();
        buf.put((byte) (version + 1));
        buf.flip();
      } else {
        // Past end of file the byte is written as 1. Writing beyond the current length extends the
        // file.
        buf.put((byte) 1);
        buf.flip();
      }
      raf.getChannel().write(buf, offset);
      // force(true) flushes both content and file metadata before the file is closed in finally.
      raf.getChannel().force(true);
    } finally {
      raf.close();
    }
  }

  /**
   * Returns a MetadataFile that has not been loaded yet. Unlike readMetadata, nothing is closed
   * here, so for V2 and V3 the DirectIoFile it wraps is still open on return.
   */
  MetadataFile openMetadata(String fileId,
                            FILEDATAMODEL$PersistentFormat persistentFormat) throws IOException {
    switch (persistentFormat) {
    case V1_METADATA_FILE:
        return new MetadataFileV1(pathResolver.getMetadataPath(fileId, persistentFormat));
      case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
      case V2_METADATA_HEADER_4K:
        DirectIoFile mainFile = new DirectIoFile(pathResolver.getDataPath(fileId, persistentFormat));
        // Opened with flag value 2, where readMetadata passes NO_FLAGS.
        mainFile.open(2);
        final String metadataPath = pathResolver.getMetadataPath(fileId, persistentFormat);
        return new MetadataFileV2(mainFile, DEFAULT_BLOCK_SIZE, metadataPath);
      default:
        throw new IllegalArgumentException("Unknown persistent format: " + persistentFormat);
    }
  }

}
