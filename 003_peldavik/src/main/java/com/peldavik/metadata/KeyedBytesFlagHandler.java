/*
 * Queues a keyed block write as a local request: the constructor captures the key, index, count,
 * bytes and flag, and execute later passes them to the backend's writeValueBlock and reports the
 * outcome through the result handler.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/** Local request that passes a block of bytes and a flag for a keyed value to the metadata backend. */
class KeyedBytesFlagHandler extends LocalRequest {
  final ByteString key;
  final int index;
  final int count;
  final byte[] data;
  final boolean flag;
  final MetadataRequestFactory factory;

  KeyedBytesFlagHandler(MetadataRequestFactory factory, String description, int type,
      Operation operation, ByteString key, int index, int count, byte[] data, boolean flag) {
    super(description, type, operation);
    this.factory = factory;
    this.key = key;
    this.index = index;
    this.count = count;
    this.data = data;
    this.flag = flag;
  }

  @Override
  public void execute(ResultHandler cb) {
    try {
      cb.succeed(factory.backend.writeValueBlock(key, index, count, data, flag));
    } catch (ErrorResponseException e) {
      cb.fail(e.getErrorResponse());
    } catch (TransactionAbortException e) {
      cb.fail(LocalRequestScheduler.getOverloadResponse());
    }
  }
}
