/*
 * Runs one batch of a file listing for a GetFilesRequest as a throttled LocalRequest. It fetches
 * entries from the request's owner, starting from the request's cursor and payload. It then writes
 * the new payload, a cleared ready flag and an advanced sequence back into that shared request
 * before passing the entries to the callback.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.Collections;

/** A single GetFiles batch. */
class FetchTask extends LocalRequest {
  final GetFilesRequest owner;
  final int batchSize;

  FetchTask(GetFilesRequest owner, String volumeUuid,
      int taskType, Operation tenant, int batchSize) {
    super(volumeUuid, taskType, tenant);
    this.owner = owner;
    this.batchSize = batchSize;
  }

  @Override
  public void execute(ResultHandler callback) {
    try {
      GetFilesResult result =
          owner.owner.fetchBatch(owner.cursor,
                                              owner.payload,
                                              owner.ready,
                                              batchSize,
                                              owner.cacheable);
      owner.payload = result.getPayload();
      owner.ready = false;
      // Advances by the processed count, so a sequence of 100 with 40 processed becomes 140.
      owner.sequence += result.getProcessedCount();
      callback.succeed(Collections.unmodifiableList(result.getEntries()));
    } catch (ErrorResponseException e) {
      callback.fail(e.getErrorResponse());
    } catch (TransactionAbortException taie) {
      // A transaction abort reaches the callback as the scheduler's overload response, not as an
      // error of its own.
      callback.fail(LocalRequestScheduler.getOverloadResponse());
    }
  }
}
