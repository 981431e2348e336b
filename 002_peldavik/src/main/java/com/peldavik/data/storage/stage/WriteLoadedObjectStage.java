/*
 * Receives loaded objects from the loader and queues one WriteLoadedObjectTask per object, after
 * asserting the inputs and dropping writes for deleted files. The task cost and the values that
 * steer the load balancer are fixed here from the buffer size.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.DataStorage;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.loading.LoadErrors;
import com.peldavik.data.replication.loading.LoadedObjectWriter;
import com.peldavik.data.storage.LoadBalancer;
import com.peldavik.data.storage.ObjectId;
import com.peldavik.data.storage.StorageStage;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.StageMetrics;
import com.peldavik.foundation.logging.Logging;

/**
 * Stage for writing loaded objects to disk.
 */
public class WriteLoadedObjectStage extends BaseStage implements LoadedObjectWriter {
  /**
   * Balancer passed in at construction. It is used for the cost here instead of the base stage's
   * getLoadBalancer.
   */
  private final LoadBalancer loadBalancer;
  final DataStorage storage;

  public WriteLoadedObjectStage(DataStorage storage, StorageStage coreStage, LoadBalancer loadBalancer) {
    super(coreStage);
    this.storage = storage;
    this.loadBalancer = loadBalancer;
  }

  @Override
  public void writeLoadedObject(ReplicatedFile dataFileId, ObjectId ocid, long ocid_caller, ReusableBuffer buffer, Callback cb) {
    StageMetrics.reportWriteStageGrabMetric("StorageStage:writeLoadedObject");

    // These checks run only with assertions enabled. They require a positive object version and a
    // non-empty buffer.
    assert dataFileId != null;
    assert ! ocid.isEmpty();
    assert ocid.getObjectNumber() >= 0;
    assert ocid.getObjectVersion() > 0;
    assert cb != null;
    assert buffer != null && buffer.remaining() > 0;

    if (dataFileId.isDeleted()) {
      // No task will own the buffer on this path, so it is freed here. On the queued path the task
      // frees it.
      BufferPool.free(buffer);
      cb.fail(LoadErrors.FILE_DELETED);
      return;
    }
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "write loaded object received (fid:%s o:%s v:%s)",
          dataFileId.getFileId(), ocid.getObjectNumber(), ocid.getObjectVersion());
    }

    final String fileId = dataFileId.getFileId();
    long expectedBytesWritten = buffer.remaining();
    double cost = loadBalancer.estimateCost(expectedBytesWritten);
    // A buffer shorter than the file's object size is a partial object that must already exist.
    // E.g. 65536 bytes against a 131072-byte object gives true and balancer object number 0; a
    // full-size buffer gives false and the real object number.
    boolean objectMustExist = expectedBytesWritten < dataFileId.getFileInfo().getObjectSizeBytes();
    long objectNumberForBalancer = objectMustExist ? 0 : ocid.getObjectNumber();
    // ocid_caller becomes the task's commitId.
    submit(new WriteLoadedObjectTask(this, fileId, cb, dataFileId, ocid, ocid_caller, buffer,
        objectMustExist, objectNumberForBalancer, cost));
  }
}
