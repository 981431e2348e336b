/*
 * Hook over an open response given the parent id and file id; the default method returns the
 * response unchanged, DEFAULT_HOOK keeps that default, and an implementation may return another
 * response or throw ErrorResponseException.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;

public interface OpenResponseHook {
  static final OpenResponseHook DEFAULT_HOOK = new DefaultOpenResponseHook();

  default MRCLOWLEVEL$openResponse filterOpenResponse(
      ByteString parentId, long fileId, MRCLOWLEVEL$openResponse response)
      throws ErrorResponseException {
    return response;
  }
}
