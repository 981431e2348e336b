package com.peldavik.rpc;

import com.peldavik.proto.RPC$RPCHeader;

import java.util.Collection;

/**
 * Combines the errors of a request sent to several targets, all of which failed, into the one
 * error response the caller gets.
 */
public interface ErrorHandler {

  /**
   * @param targets the targets the request went to
   * @param errorMessages one message per failed target
   * @param errors one response header (with its error response) per failed target
   */
  RPC$RPCHeader mergeErrors(Collection targets, Collection errorMessages, Collection errors);
}
