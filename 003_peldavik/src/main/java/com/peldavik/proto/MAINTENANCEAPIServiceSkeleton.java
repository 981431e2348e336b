/*
 * Server-side base for the maintenance interface. A subclass implements the eight abstract
 * handlers. The RPC layer calls call with a procedure id and an already-built message, and call
 * casts the message to that procedure's request type and forwards it with the RpcCall.
 * getDeclaration gives the RPC layer the per-instance declaration that maps the same ids to names
 * and request prototypes.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcServiceDeclaration;
import com.peldavik.rpc.RpcServiceHandler;

import java.io.IOException;

public abstract class MAINTENANCEAPIServiceSkeleton implements RpcServiceHandler {

  /**
   * Each handler instance creates its own declaration.
   */
  private final RpcServiceDeclaration declaration = new MAINTENANCEAPIServiceSkeleton$Declaration();

  @Override
  public RpcServiceDeclaration getDeclaration() {
    return this.declaration;
  }

  /**
   * Only this handler declares ErrorResponseException and IOException; the other seven declare no
   * checked exceptions, so their implementations cannot throw either exception.
   */
  public abstract void startTask(
    MAINTENANCEAPI$StartTaskRequest message,
    RpcCall rpcCall) throws ErrorResponseException, IOException;

  /**
   * The handlers return nothing, so any reply must go through the RpcCall.
   */
  public abstract void stopTask(
    MAINTENANCEAPI$StopTaskRequest message,
    RpcCall rpcCall);

  public abstract void getTasks(
    MAINTENANCEAPI$GetTasksRequest message,
    RpcCall rpcCall);

  public abstract void dumpPersistentTaskStates(
    MAINTENANCEAPI$DumpPersistentTaskStatesRequest message,
    RpcCall rpcCall);

  public abstract void getTaskCount(
    MAINTENANCEAPI$GetTaskCountRequest message,
    RpcCall rpcCall);

  public abstract void resumeTask(
    MAINTENANCEAPI$ResumeTaskRequest message,
    RpcCall rpcCall);

  public abstract void retryTask(
    MAINTENANCEAPI$RetryTaskRequest message,
    RpcCall rpcCall);

  public abstract void getAnalyzeReports(
    MAINTENANCEAPI$GetAnalyzeReportsRequest message,
    RpcCall rpcCall);

  @SuppressWarnings("unchecked")
  @Override
  public void call(
      int procId,
      RpcCall rpcCall,
      Message message,
      ReusableBuffer payload)
      throws ErrorResponseException, IOException {
    // Each case casts message to the request type that the declaration's getRequestMessageForProc
    // gives for the same id. A message of another type raises ClassCastException. An id outside 1
    // to 8 throws INVALID_PROC_ID before any handler runs.
    switch (procId) {
      case MAINTENANCEAPIServiceConstants.PROC_ID_STARTTASK:
        startTask((MAINTENANCEAPI$StartTaskRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_STOPTASK:
        stopTask((MAINTENANCEAPI$StopTaskRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKS:
        getTasks((MAINTENANCEAPI$GetTasksRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKCOUNT:
        getTaskCount((MAINTENANCEAPI$GetTaskCountRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_RESUMETASK:
        resumeTask((MAINTENANCEAPI$ResumeTaskRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_RETRYTASK:
        retryTask((MAINTENANCEAPI$RetryTaskRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_DUMPPERSISTENTTASKSTATES:
        dumpPersistentTaskStates((MAINTENANCEAPI$DumpPersistentTaskStatesRequest) message, rpcCall);
        break;
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETANALYZEREPORTS:
        getAnalyzeReports((MAINTENANCEAPI$GetAnalyzeReportsRequest) message, rpcCall);
        break;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,
          "Unknown procedure id: " + procId);
    }
  }
}
