/*
 * Writes object data on a backup, either directly on the calling thread or through tasks queued
 * with a load-balancer cost. The direct path checks that the stage is running, applies flags,
 * checks a precondition and skips the write when the stored object version is newer than the
 * request. The replay path first applies a list of logged writes, then does the same version
 * check. Both wrap disk work in the device's beginOperation and endOperation and report failures
 * through handleError.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.WrappedReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.write.WriteId;
import com.peldavik.data.storage.ObjectFile;
import com.peldavik.data.storage.ObjectId;
import com.peldavik.data.storage.StorageStage;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;

import java.util.List;

public class BackupWriteStage extends BaseStage {

  public BackupWriteStage(StorageStage storageStage) {
    super(storageStage);
  }

  public void submitWrite(ReplicatedFile dataFileId,
                          ObjectId objectNumber, long version, boolean dataSync, boolean metaSync, boolean objectMustExist,
                          int flags, long offset, long length,
                          ReusableBuffer buffer, final WriteId writeId, ReplyCallback cb,
                          ExecutionContext executionContext) {
    // True when the write id is write-through or there is payload. E.g. length 0 with a
    // non-write-through id gives false.
    boolean objectsWriteThrough = StorageStage.isWriteThrough(writeId) || length > 0;
    // The write is queued unless the context requires inline execution; otherwise it is queued
    // when write-through or when the context forbids inline. So a zero-length, non-write-through
    // write runs inline whenever the context allows it.
    if (!executionContext.mustRunInline() && (objectsWriteThrough || ! executionContext.mayRunInline())) {
      // Cost is estimated from the buffer's remaining bytes, or 0 for a null buffer.
      long expectedBytes = buffer == null ? 0 : buffer.remaining();
      double cost = getLoadBalancer().estimateCost(expectedBytes);
      // Write-through tasks report object number 0 to the balancer; others report their real
      // object number.
      long objectNo = objectsWriteThrough ? 0 : objectNumber.getObjectNumber();
      // The queued path replies through a wrapper that carries the write-through flag. The inline
      // path uses cb bound to the execution context.
      WrappedReplyCallback cbWrapper = new WrappedReplyCallback(cb, objectsWriteThrough);
      submit(new BackupWriteTask(this, cbWrapper, dataFileId, objectNumber, version, dataSync, metaSync, objectMustExist, flags, offset, length, buffer, writeId,
                                        objectNo, objectsWriteThrough, cost));
      return ;
    }
    executeWrite(dataFileId, objectNumber, version, dataSync, metaSync, objectMustExist, flags, offset, length, buffer, writeId, cb.forContext(executionContext));
  }

  private void executeWrite(ReplicatedFile dataFileId,
                            ObjectId ocid, long version, boolean dataSync, boolean metaSync, boolean objectMustExist,
                            int flags, long offset, long length,
                            ReusableBuffer buffer, final WriteId writeId, Callback cb) {
    try {
      getDevice().beginOperation();
      checkRunning();

      final ObjectFile asv = getObjectFile(dataFileId);
      applyFlags(flags, asv);
      // If the precondition on the offset fails, the reply is false and nothing is written.
      if (!checkPrecondition(asv, offset)) {
        cb.complete(false);
        return;
      }
      // A negative version skips this check. A stored version greater than the request means this
      // write is stale, so the reply is true without a write. An equal or lower stored version
      // goes ahead.
      if (version >= 0 && asv.getObjectVersion(ocid.getObjectNumber()) > version) {
        cb.complete(true);
        return;
      }
      writeObject(dataFileId, asv, ocid, version, dataSync, metaSync, true, false, objectMustExist, length, buffer, writeId, null);
      cb.complete(true);
    } catch (Exception ex) {
      handleError(dataFileId, "backupWrite", ex, cb);
    } finally {
      getDevice().endOperation();
    }
  }

  public void submitReplayTruncateAndWrite(ReplicatedFile dataFileId, ObjectId ocid, long version, boolean dataSync, boolean metaSync,
                                     boolean objectMustExist, List writes, long length, ReusableBuffer buffer, final WriteId writeId,
                                     int flags, ReplyCallback cb, ExecutionContext executionContext) {
    // Only contexts that require inline execution run the replay directly; all others queue it.
    if (executionContext.mustRunInline()) {
      replayExecuteWrite(dataFileId, ocid, version, dataSync, metaSync, objectMustExist, writes,
                                                   length, buffer, writeId, flags, cb.forContext(executionContext));
      return;
    }

    long expectedBytes = buffer == null ? 0 : buffer.remaining();
    double cost = getLoadBalancer().estimateCost(expectedBytes);
    submit(new BackupReplayTruncateAndWriteTask(this, dataFileId.getFileId(), cb, dataFileId, ocid, version, dataSync, metaSync,
                                                objectMustExist, writes, length, buffer, writeId, flags, cost));
  }

  @SuppressWarnings("unchecked")
  private void replayExecuteWrite(final ReplicatedFile dataFileId, final ObjectId ocid, final long version,
                                  final boolean dataSync, final boolean metaSync, final boolean objectMustExist,
                                  final List writes, final long length, final ReusableBuffer buffer,
                                  final WriteId writeId, int flags, final Callback cb) {
    try {
      getDevice().beginOperation();
      final ObjectFile asv = getObjectFile(dataFileId);
      applyFlags(flags, asv);
      // The writes are replayed before the version check, so it compares against the state after
      // them.
      replay(dataFileId, asv, writes);
      // Check version before actually modifying the file.
      if (version >= 0 && asv.getObjectVersion(ocid.getObjectNumber()) > version) {
        // Replies null, not a boolean, both here and on success.
        cb.complete(null);
        return;
      }
      writeObject(dataFileId, asv, ocid, version, dataSync, metaSync, true, false, objectMustExist, length, buffer, writeId, null);
      cb.complete(null);
    } catch (Exception ex) {
      handleError(dataFileId, "backupReplayTruncateAndWrite", ex, cb);
    } finally {
      getDevice().endOperation();
    }
  }
}
