/*
 * Applies commit-id updates for erasure-coded objects on a backup, either on the caller's thread
 * or through a queued task. Both paths wrap the work in the device's beginOperation and
 * endOperation and compare the stored object version with the requested one. Only an exact match
 * updates. A newer stored version counts as success with nothing changed, and an older one fails
 * with OBJECT_VERSION_MISMATCH. The replay variant first applies a list of writes, so its
 * comparison sees their result. All errors go through handleError to the callback.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.storage.ObjectFile;
import com.peldavik.data.storage.StorageStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.proto.RPC$ErrorType;

import java.util.List;

public class BackupUpdateStage extends BaseStage {

  public BackupUpdateStage(StorageStage storageStage) {
    super(storageStage);
  }

  public void submitUpdateEcObjectCommitId(ReplicatedFile fileId, long objectNumber, long commitIdWriteVersion, long blockedObjects, long dataSync, long offset, ReplyCallback cb, ExecutionContext executionContext) {
    // This path runs inline whenever the context allows it, whereas the replay submit below runs
    // inline only when the context requires it.
    if (executionContext.mayRunInline()) {
      updateEcObjectCommitId(fileId, objectNumber, commitIdWriteVersion, blockedObjects, dataSync, offset, cb.forContext(executionContext));
      return;
    }
    // Cost is estimated for zero bytes. The task is queued under the file id.
    double cost = getLoadBalancer().estimateCost(0L);
    submit(new BackupUpdateEcObjectCommitIdTask(this, fileId.getFileId(), objectNumber, cb, fileId, objectNumber, commitIdWriteVersion, blockedObjects, dataSync, offset, cost));
  }

  private void updateEcObjectCommitId(ReplicatedFile fileId, long objectNumber, long commitIdWriteVersion, long blockedObjects, long dataSync, long offset, Callback cb) {
    try {
      getDevice().beginOperation();
      final ObjectFile asv = getObjectFile(fileId);
      // If the precondition on blockedObjects fails, the reply is false and nothing changes.
      if (!checkPrecondition(asv, blockedObjects)) {
        cb.complete(false);
        return;
      }
      long actualVersion = asv.getObjectVersion(objectNumber);
      // E.g. stored 7, requested 5: already superseded, so the reply is true. Stored 3, requested
      // 5: mismatch error. Stored 5: the commit id is updated.
      if (actualVersion > commitIdWriteVersion) {
        cb.complete(true);
        return;
      }
      if (actualVersion < commitIdWriteVersion) {
        throw new ErrorResponseException(RPC$ErrorType.OBJECT_VERSION_MISMATCH,
                                         "o#:%d expected:%d actual:%d", objectNumber, commitIdWriteVersion, actualVersion);
      }
      // Passes dataSync and offset here. The replay path passes blockedObjects and dataSync to the
      // same-named method.
      asv.updateEcObjectCommitId(objectNumber, commitIdWriteVersion, dataSync, offset);
      cb.complete(true);
    } catch (Exception ex) {
      handleError(fileId, "backupUpdateEcObjectCommitId", ex, cb);
    } finally {
      getDevice().endOperation();
    }
  }

  public void submitReplayTruncateAndUpdateEcObjectCommitId(ReplicatedFile fileId, long objectNumber, long version, long blockedObjects, long dataSync, List writes, ReplyCallback cb, ExecutionContext executionContext) {
    if (executionContext.mustRunInline()) {
      replayTruncateAndUpdateEcObjectCommitId(fileId, objectNumber, version, blockedObjects, dataSync, writes, cb.forContext(executionContext));
      return;
    }

    double cost = getLoadBalancer().estimateCost(0L);
    submit(new BackupReplayUpdateEcObjectCommitIdTask(this, fileId.getFileId(), cb, fileId, objectNumber, version, blockedObjects, dataSync, writes, cost));
  }

  private void replayTruncateAndUpdateEcObjectCommitId(ReplicatedFile fileId, long objectNumber, long version, long blockedObjects, long dataSync, List writes, Callback cb) {
    try {
      getDevice().beginOperation();
      final ObjectFile asv = getObjectFile(fileId);
      // The writes are replayed before the version is read, so the check sees the state after
      // them.
      replay(fileId, asv, writes);
      long actualVersion = asv.getObjectVersion(objectNumber);
      if (actualVersion > version) {
        // Replies null rather than a boolean, unlike the non-replay path.
        cb.complete(null);
        return;
      }
      if (actualVersion < version) {
        throw new ErrorResponseException(RPC$ErrorType.OBJECT_VERSION_MISMATCH,
                                         "o#:%d expected:%d actual:%d", objectNumber, version, actualVersion);
      }
      asv.updateEcObjectCommitId(objectNumber, version, blockedObjects, dataSync);
      cb.complete(null);
    } catch (Exception ex) {
      handleError(fileId, "backupReplayTruncateAndUpdateEcObjectCommitId", ex, cb);
    } finally {
      getDevice().endOperation();
    }
  }

}
