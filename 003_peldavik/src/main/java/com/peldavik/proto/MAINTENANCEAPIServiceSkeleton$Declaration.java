/*
 * Describes the maintenance interface to the RPC layer. It maps ids 1 to 8 to procedure names and
 * to the empty request message of each procedure. For every id it reports no FIFO ordering.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.rpc.RpcServiceDeclaration;

public final class MAINTENANCEAPIServiceSkeleton$Declaration implements RpcServiceDeclaration {

  @Override
  public long getInterfaceId() {
    return MAINTENANCEAPIServiceConstants.INTERFACE_ID;
  }

  @Override
  public String getInterfaceName() {
    return MAINTENANCEAPIServiceConstants.INTERFACE_NAME;
  }

  @Override
  public String getProcName(int procId) {
    switch (procId) {
      case MAINTENANCEAPIServiceConstants.PROC_ID_STARTTASK:
        return "startTask";
      case MAINTENANCEAPIServiceConstants.PROC_ID_STOPTASK:
        return "stopTask";
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKS:
        return "getTasks";
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKCOUNT:
        return "getTaskCount";
      case MAINTENANCEAPIServiceConstants.PROC_ID_RESUMETASK:
        return "resumeTask";
      case MAINTENANCEAPIServiceConstants.PROC_ID_RETRYTASK:
        return "retryTask";
      case MAINTENANCEAPIServiceConstants.PROC_ID_DUMPPERSISTENTTASKSTATES:
        return "dumpPersistentTaskStates";
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETANALYZEREPORTS:
        return "getAnalyzeReports";
      default:
        return "n/a";
    }
  }

  @Override
  public Message getRequestMessageForProc(int procId) throws ErrorResponseException {
    switch (procId) {
      case MAINTENANCEAPIServiceConstants.PROC_ID_STARTTASK:
        return MAINTENANCEAPI$StartTaskRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_STOPTASK:
        return MAINTENANCEAPI$StopTaskRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKS:
        return MAINTENANCEAPI$GetTasksRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETTASKCOUNT:
        return MAINTENANCEAPI$GetTaskCountRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_RESUMETASK:
        return MAINTENANCEAPI$ResumeTaskRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_RETRYTASK:
        return MAINTENANCEAPI$RetryTaskRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_DUMPPERSISTENTTASKSTATES:
        return MAINTENANCEAPI$DumpPersistentTaskStatesRequest.getDefaultInstance();
      case MAINTENANCEAPIServiceConstants.PROC_ID_GETANALYZEREPORTS:
        return MAINTENANCEAPI$GetAnalyzeReportsRequest.getDefaultInstance();
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,
          "Unknown procedure id: " + procId);
    }
  }

  @Override
  public boolean hasFifoSemantics(int procId) {
    switch (procId) {
      default:
        return false;
    }
  }
}
