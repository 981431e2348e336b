/*
 * Queues a set query as a local request; execute gives the backend the stored key, timestamp and
 * filter plus a SetQueryCallback, so the outcome reaches the result handler through that callback
 * and not as a return value.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.Set;

/** Local request that queries a set on the metadata backend. */
class SetQueryHandler extends LocalRequest {
  final ByteString key;
  final long timestamp;
  final Set filter;
  final MetadataRequestFactory factory;

  SetQueryHandler(MetadataRequestFactory factory, String description, int type,
      Operation operation, ByteString key, long timestamp, Set filter) {
    super(description, type, operation);
    this.factory = factory;
    this.key = key;
    this.timestamp = timestamp;
    this.filter = filter;
  }

  @Override
  public void execute(ResultHandler cb) {
    try {
      // Only a TransactionAbortException thrown by this call itself becomes the overload response;
      // errors delivered later arrive through the callback's sendError.
      factory.backend.querySet(key, timestamp, filter,
          new SetQueryCallback(this, cb));
    } catch (TransactionAbortException e) {
      cb.fail(LocalRequestScheduler.getOverloadResponse());
    }
  }
}
