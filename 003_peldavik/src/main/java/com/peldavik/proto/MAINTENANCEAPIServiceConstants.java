/*
 * Fixed numbers and names for the maintenance interface, shared by the client, the declaration and
 * the skeleton. The constants map each procedure name to its id, and getProcIdForMessageName turns
 * a method name back into that id.
 */
package com.peldavik.proto;

import com.peldavik.foundation.ErrorResponseException;

public class MAINTENANCEAPIServiceConstants {

  public static final int INTERFACE_ID = 42001;
  public static final String INTERFACE_NAME = "MAINTENANCEAPI";

  /**
   * Ids are not in declaration order: dumpPersistentTaskStates is 7 and getTaskCount is 4. Ids go
   * on the wire, so changing one breaks agreement with the other side.
   */
  public static final int PROC_ID_STARTTASK = 1;
  public static final int PROC_ID_STOPTASK = 2;
  public static final int PROC_ID_GETTASKS = 3;
  public static final int PROC_ID_DUMPPERSISTENTTASKSTATES = 7;
  public static final int PROC_ID_GETTASKCOUNT = 4;
  public static final int PROC_ID_RESUMETASK = 5;
  public static final int PROC_ID_RETRYTASK = 6;
  public static final int PROC_ID_GETANALYZEREPORTS = 8;

  /**
   * The match is exact and case-sensitive. For example, "getTaskCount" gives 4, while
   * "GetTaskCount" or an unknown name throws INVALID_PROC_ID. A null name throws
   * NullPointerException from the String switch.
   */
  public static int getProcIdForMessageName(final String name)
      throws ErrorResponseException {
    switch (name) {
      case NAME_STARTTASK:
        return PROC_ID_STARTTASK;
      case NAME_STOPTASK:
        return PROC_ID_STOPTASK;
      case NAME_GETTASKS:
        return PROC_ID_GETTASKS;
      case NAME_DUMPPERSISTENTTASKSTATES:
        return PROC_ID_DUMPPERSISTENTTASKSTATES;
      case NAME_GETTASKCOUNT:
        return PROC_ID_GETTASKCOUNT;
      case NAME_RESUMETASK:
        return PROC_ID_RESUMETASK;
      case NAME_RETRYTASK:
        return PROC_ID_RETRYTASK;
      case NAME_GETANALYZEREPORTS:
        return PROC_ID_GETANALYZEREPORTS;
      default:
        throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,
          "Unknown method name: " + name);
    }
  }

  /**
   * These compile-time constants can serve as case labels even though they are declared below the
   * switch.
   */
  private static final String NAME_STARTTASK = "startTask";
  private static final String NAME_STOPTASK = "stopTask";
  private static final String NAME_GETTASKS = "getTasks";
  private static final String NAME_DUMPPERSISTENTTASKSTATES = "dumpPersistentTaskStates";
  private static final String NAME_GETTASKCOUNT = "getTaskCount";
  private static final String NAME_RESUMETASK = "resumeTask";
  private static final String NAME_RETRYTASK = "retryTask";
  private static final String NAME_GETANALYZEREPORTS = "getAnalyzeReports";

}
