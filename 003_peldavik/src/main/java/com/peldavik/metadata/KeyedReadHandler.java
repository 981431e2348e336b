/*
 * Queues a keyed read as a local request; execute passes the stored key, index, timestamp and
 * count to the backend's readValue and hands the returned value to the result handler on success.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/** Local request that runs a keyed lookup on the metadata backend and reports its result. */
class KeyedReadHandler extends LocalRequest {
  final ByteString key;
  final int index;
  final long timestamp;
  final int count;
  final MetadataRequestFactory factory;

  KeyedReadHandler(MetadataRequestFactory factory, String description, int type,
      Operation operation, ByteString key, int index, long timestamp, int count) {
    super(description, type, operation);
    this.factory = factory;
    this.key = key;
    this.index = index;
    this.timestamp = timestamp;
    this.count = count;
  }

  @Override
  public void execute(ResultHandler cb) {
    // Exactly one of succeed or fail runs when readValue returns or throws one of the two caught
    // exceptions; aborts map to the overload response, and other error responses pass through
    // unchanged.
    try {
      cb.succeed(factory.backend.readValue(key, index, timestamp, count));
    } catch (ErrorResponseException e) {
      cb.fail(e.getErrorResponse());
    } catch (TransactionAbortException e) {
      cb.fail(LocalRequestScheduler.getOverloadResponse());
    }
  }
}
