/*
 * Maps an error string to an integer code and may fail with ErrorResponseException.
 */
package com.peldavik.foundation.jsonrpc;

import com.peldavik.foundation.ErrorResponseException;

public interface ErrorCodeResolver {
  int resolveCode(String error) throws ErrorResponseException;
}
