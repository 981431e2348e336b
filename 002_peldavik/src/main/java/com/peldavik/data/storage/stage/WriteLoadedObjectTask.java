/*
 * Writes an object delivered by the loader in two steps. First, perform, run from the stage queue,
 * registers the write with the file's object loader and passes this task as the callback. Later,
 * the loader calls execute, which does the disk write and frees the buffer. perform frees the
 * buffer itself only when scheduling does not complete. The write is dropped when the stored
 * version is newer or the truncate log marks it outdated, and fails on a checksum mismatch.
 * Otherwise it trims the last object's length if needed, writes, then updates the file size and
 * device counters.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.loading.LoadErrors;
import com.peldavik.data.replication.write.WriteId;
import com.peldavik.data.storage.ChecksumVerifier;
import com.peldavik.data.storage.ObjectFile;
import com.peldavik.data.storage.ObjectId;
import com.peldavik.data.storage.StorageException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;

import java.io.IOException;

/**
 * Task for writing loaded objects to disk.
 */
class WriteLoadedObjectTask extends BaseStageTask implements WriteLoadedObjectCallback {

  final String fileId;
  final Callback callback;
  final ReplicatedFile file;
  final ObjectId objectRef;
  final long commitId;
  final ReusableBuffer buffer;
  /**
   * Holds the stage's objectMustExist value, returned by mustObjectExist.
   */
  final boolean partial;
  final long objectNumber;
  final double cost;
  final WriteLoadedObjectStage stage;

  WriteLoadedObjectTask(WriteLoadedObjectStage stage, String queueId,
                        Callback cb, ReplicatedFile dataFileId, ObjectId objectRef, long commitId,
                        ReusableBuffer buffer, boolean objectMustExist, long objectNumber, double cost) {
    super(stage, queueId, cb);
    this.stage = stage;
    // The queue id is the file id passed in by the stage.
    this.fileId = queueId;
    this.callback = cb;
    this.file = dataFileId;
    this.objectRef = objectRef;
    this.commitId = commitId;
    this.buffer = buffer;
    this.partial = objectMustExist;
    this.objectNumber = objectNumber;
    this.cost = cost;
  }

  protected Void performWrite() throws StorageException, ErrorResponseException, IOException {
    if (Logging.isDebug()) { 
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "storage write loaded object (f:%s o:%d v:%d ocid:%d)",
          file.getFileId(), objectRef.getObjectNumber(), objectRef.getObjectVersion(), commitId);
    }
    // The handle is released in finally on every path, including the FILE_DELETED and closed-file
    // errors. The buffer is released there unless the write was scheduled; then execute releases it.
    FileOpenHandle foh = null;
    boolean scheduled = false;
    try {
      // Fails before any handle is taken, and the finally block still frees the buffer.
      stage.storage.checkAvailable();

      if (file.isDeleted()) {
        throw new ErrorResponseException(LoadErrors.FILE_DELETED);
      }

      // A null handle means the file is being closed, which is reported as a storage error.
      foh = file.openHandle(true);
      if (foh == null) {
        throw new ErrorResponseException(RPC$ErrorType.STORAGE_ERROR, "Object loading stopped on file close.");
      }
      // Pending bytes are added before scheduling, using the buffer's remaining count.
      file.addPendingBytes(buffer.remaining());

      file.getObjectLoader().scheduleWrite(foh, objectRef, commitId, this);
      // Set only after scheduleWrite returns, so if scheduling throws, the buffer is still freed
      // below.
      scheduled = true;
    } finally {
      if (foh != null) {
        // The handle is closed right after scheduling; execute does not use it.
        foh.close();
      }
      if (!scheduled) {
        BufferPool.free(buffer);
      }
    }

    return null;
  }

  /**
   * Writes the loaded object into the object file unless its version is outdated.
   */
  @Override
  public void execute() throws StorageException, ErrorResponseException, IOException {
    try {
      // The finally frees the buffer whether the write succeeds, is dropped or throws.
      writeObject();
    } finally {
      BufferPool.free(buffer);
    }
  }

  private void writeObject() throws StorageException, ErrorResponseException, IOException {
    // The running check and object-file lookup happen when execute runs, not when the write is
    // scheduled.
    stage.checkRunning();
    final ObjectFile asv = stage.getObjectFile(file);
    // The payload may not exceed the object size; this is checked only with assertions.
    assert buffer.limit() <= asv.getFileInfo().getObjectSizeBytes() :
           buffer.limit() + " > " + asv.getFileInfo().getObjectSizeBytes();
    long actualVersion = asv.getObjectVersion(objectRef.getObjectNumber());
    // Equal versions are written again. Only a strictly newer stored version drops the write, and
    // this drop is not counted.
    if (actualVersion > objectRef.getObjectVersion()) {
      if (Logging.isDebug()) { 
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "dropped object write due to outdated version: stored:%d received:%d",
            actualVersion, objectRef.getObjectVersion());
      }
      return;
    }
    // Even a current version can be outdated by a truncate recorded in the truncate log; this case
    // is counted as a dropped write.
    if (BaseStage.isOutdated(objectRef, asv.getTruncateLog())) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "dropped object write due to outdated version: (o:%d; v:%d; tr:%s)",
            objectRef.getObjectNumber(), objectRef.getObjectVersion(), asv.getTruncateLog());
      }
      stage.getDevice().countDroppedWrite();
      return;
    }

    // findMismatch returns -1 when all checksums match, otherwise the block number that failed,
    // which goes into the error message. The last argument is true for every format except V3.
    int clientVector = ChecksumVerifier.findMismatch(objectRef, buffer,
      file.getFileInfo().getCrcType(), file.getFileId(), file.getFileInfo().getBlockSizeBytes(),
      file.getFileInfo().getPersistentFormat() != FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
    if (clientVector != -1) {
      buffer.checkBufferNotFreed();
      stage.getDevice().countChecksumMismatch();
      throw new ErrorResponseException(RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH,
          "Checksum mismatch while loading object data to object# %d block# %d",
          objectRef.getObjectNumber(), clientVector);
    }

    // Only for the last object with a short buffer. E.g. 1000 bytes for the last object of a file
    // with 4096-byte objects sets its length to 1000 before writing.
    if (objectRef.getObjectNumber() == asv.getLastObjectNumber() && buffer.remaining() < asv.getFileInfo().getObjectSizeBytes()) {
      asv.setLastObjectLength(objectRef.getObjectNumber(), buffer.remaining());
    }

    GlobalTypes$OSDWriteResponse asvResult = asv.write(objectRef,
      false, true, false, -1,
      commitId > 0 ? new WriteId(commitId) : null, null, buffer,
      stage.getDevice().getWriteContext());
    // The file size comes from the size reported by the write.
    file.updateFileSize(asvResult.getSizeInBytes());
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "wrote to disk (f:%s o:%d v:%d ocid:%d d:%s)",
          file, objectRef.getObjectNumber(), objectRef.getObjectVersion(), commitId, stage.getDevice().getDeviceId());
    }
    // Counts the buffer's limit, i.e. the full payload, as bytes written.
    stage.getDevice().addBytesWritten(buffer.limit());
  }

  @Override
  public boolean mustObjectExist() {
    // True when the loaded buffer was shorter than a full object.
    return partial;
  }

  @Override
  public long getBalancerObjectNumber() {
    return objectNumber;
  }

  @Override
  public double getCost() {
    return cost;
  } 

  @Override
  public String getName() {
    return "writeLoadedObject";
  }

  @Override
  protected Object perform() throws StorageException, ErrorResponseException, IOException {
    return performWrite();
  }

}
