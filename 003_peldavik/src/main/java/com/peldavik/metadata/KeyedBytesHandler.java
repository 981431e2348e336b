/*
 * Queues a keyed value write as a local request; execute passes the stored key, index and bytes to
 * the backend's writeValue and sends the result, or a failure, to the result handler.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/** Local request that passes bytes for a keyed value to the metadata backend. */
class KeyedBytesHandler extends LocalRequest {
  final ByteString key;
  final int index;
  final byte[] data;
  final MetadataRequestFactory factory;

  KeyedBytesHandler(MetadataRequestFactory factory, String description, int type,
      Operation operation, ByteString key, int index, byte[] data) {
    super(description, type, operation);
    this.factory = factory;
    this.key = key;
    this.index = index;
    this.data = data;
  }

  @Override
  public void execute(ResultHandler cb) {
    // A TransactionAbortException becomes the scheduler's overload response, so the caller sees an
    // overload error; an ErrorResponseException keeps its own error response.
    try {
      cb.succeed(factory.backend.writeValue(key, index, data));
    } catch (ErrorResponseException e) {
      cb.fail(e.getErrorResponse());
    } catch (TransactionAbortException e) {
      cb.fail(LocalRequestScheduler.getOverloadResponse());
    }
  }
}
