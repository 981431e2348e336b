/*
 * Callback contract for capability requests: one method takes a request with device ids, and the
 * other two each return a TaskFuture.
 */
package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.TaskFuture;

import java.util.List;

public interface CapabilityHandler {
  void handleGrant(CapabilityRequest to, List deviceIds);
  TaskFuture handleSuccess(CapabilityRequest req, ResultHandler rh);
  TaskFuture handleFailure(CapabilityRequest req, ResultHandler rh);
}
