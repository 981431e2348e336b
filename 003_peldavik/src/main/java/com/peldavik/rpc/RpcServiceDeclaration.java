package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;

/**
 * Describes one RPC interface: its id, its name and the procedures it offers. Written for each
 * service as XServiceSkeleton$Declaration.
 */
public interface RpcServiceDeclaration {

  long getInterfaceId();

  String getInterfaceName();

  /** A readable name of the procedure, "n/a" for unknown ids. */
  String getProcName(int procId);

  /** The default instance of the procedure's request type; INVALID_PROC_ID for unknown ids. */
  Message getRequestMessageForProc(int procId) throws ErrorResponseException;

  /** Whether requests of the procedure must be handled in the order they arrived. */
  boolean hasFifoSemantics(int procId);
}
