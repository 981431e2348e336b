/*
 * Turns serialized bytes into calls on a ResultHandler. callOnSuccess parses a message with the
 * parser of the template message and passes it to succeed; callOnError parses an ErrorResponse and
 * passes it to fail. Any Throwable while parsing or inside the handler is logged and replaced by
 * an internal error response sent to fail.
 */
package com.peldavik.client;

import com.google.protobuf.Message;
import com.peldavik.foundation.ByteBufferInputStream;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.nio.ByteBuffer;

/** This is the JAVA part of the callback mechanism to pass results from native code to java. */
public class JniCallback {
  private final com.peldavik.foundation.concurrent.ResultHandler callback;
  private final Message responseTemplate;

  public JniCallback(
      com.peldavik.foundation.concurrent.ResultHandler callback, Message responseTemplate) {
    this.callback = callback;
    this.responseTemplate = responseTemplate;
  }

  public void callOnSuccess(ByteBuffer serializedResponse) {
    try {
      // The template fixes the response type: its parser reads the buffer, so the bytes must
      // encode that same message type.
      Message response =
          (Message) responseTemplate
              .getParserForType()
              .parseFrom(new ByteBufferInputStream(serializedResponse));
      // If succeed itself throws, the catch below also calls fail, so the handler can see both
      // calls.
      callback.succeed(response);
    } catch (Throwable t) {
      Logging.logError(Logging.LEVEL_ERROR, this, t);
      callback.fail(buildInternalError(t));
    }
  }

  public void callOnError(ByteBuffer serializedErrorResponse) {
    try {
      RPC$RPCHeader$ErrorResponse response =
          RPC$RPCHeader$ErrorResponse.parseFrom(new ByteBufferInputStream(serializedErrorResponse));
      // A throw from fail here leads to a second fail call, with the internal error.
      callback.fail(response);
    } catch (Throwable t) {
      Logging.logError(Logging.LEVEL_ERROR, this, t);
      callback.fail(buildInternalError(t));
    }
  }

  /**
   * The message is String.valueOf of the throwable, which gives its class name and any detail
   * message.
   */
  private static RPC$RPCHeader$ErrorResponse buildInternalError(Throwable t) {
    return RPC$RPCHeader$ErrorResponse.newBuilder()
        .setErrorType(RPC$ErrorType.INTERNAL_SERVER_ERROR)
        .setErrorMessage(String.valueOf(t))
        .build();
  }
}
