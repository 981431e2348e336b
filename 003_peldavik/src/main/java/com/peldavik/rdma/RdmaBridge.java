package com.peldavik.rdma;

import com.peldavik.bridge.NativeLibraryLoader;

import java.nio.ByteBuffer;

/**
 * The native RDMA (verbs) transport: a client and a server that move RPC messages over queue
 * pairs. Received messages and send completions are fetched in batches into the holders below;
 * the native side fills their fields.
 */
public final class RdmaBridge {
  static {
    NativeLibraryLoader.load("bridgejni");
  }

  private RdmaBridge() {
  }

  /** One message received on a queue pair: its header, message and data parts. */
  public static final class Message {
    public ByteBuffer headerBuffer;
    public int headerBufferPosition;
    public int headerBufferLimit;
    public ByteBuffer messageBuffer;
    public int messageBufferPosition;
    public int messageBufferLimit;
    public ByteBuffer dataBuffer;
    public int dataBufferPosition;
    public int dataBufferLimit;
    /** The queue pair the message came in on. */
    public int queuePairNum;
    /** For responses: the request could not be sent; the header carries the error. */
    public boolean sendFailed;
    public long traceStartNanos;

    public boolean isValid() {
      return headerBuffer != null && headerBufferLimit > headerBufferPosition;
    }

    public void reset() {
      headerBuffer = null;
      messageBuffer = null;
      dataBuffer = null;
      headerBufferPosition = headerBufferLimit = 0;
      messageBufferPosition = messageBufferLimit = 0;
      dataBufferPosition = dataBufferLimit = 0;
      queuePairNum = 0;
      sendFailed = false;
      traceStartNanos = 0;
    }
  }

  /** A response the server finished sending: the response object handed to sendResponse. */
  public static final class ServerSendCompletion {
    public Object responseObject;
    public boolean success;

    public void reset() {
      responseObject = null;
      success = false;
    }
  }

  public static native void createAndStartClient(String[] sslArguments, int completionThreads);

  public static native void stopClient();

  public static native void deleteClient();

  /** Sends a request; the parts are buffers[i] from starts[i], sizes[i] bytes long. */
  public static native void sendRequest(String host, int port, int ibTrafficClass, int ibServiceLevel,
      int roceDscp, String rpcTarget, int callId, int priority, boolean hasShardId, long shardId,
      ByteBuffer[] buffers, int[] starts, int[] sizes);

  /** Waits briefly for the next response on the completion queue; false if none came. */
  public static native boolean getNextClientMessage(Message message, int queueIndex);

  public static native void createAndStartServer(int completionThreads);

  public static native void initiateServerShutdown();

  public static native boolean checkServerShutdownComplete();

  public static native void deleteServer();

  /** Waits briefly for requests of the queue; returns how many of the holders were filled. */
  public static native int getNextServerMessageBatch(Message[] messages, int queueIndex);

  /** Sends a response on the queue pair; its send completion carries responseObject. */
  public static native void sendResponse(int queuePairNum, Object responseObject, ByteBuffer[] buffers,
      int[] starts, int[] sizes);

  /** Returns how many of the holders were filled with completed sends. */
  public static native int getNextServerSendCompletionBatch(ServerSendCompletion[] completions);

  /** Stops (or resumes) reading requests of the target. */
  public static native void setTargetBlocked(String rpcTarget, int priority, boolean isFifo, boolean blocked);

  /**
   * Connects a local queue pair to the client's, given the serialized connect request; writes
   * the serialized response and returns its size, zero or less on failure.
   */
  public static native int connectQueuePair(ByteBuffer arguments, ByteBuffer response);

  /** Queue pairs that were closed or timed out since the last call. */
  public static native int[] getDeadQueuePairs();

  /** Sends keep-alives on all queue pairs. */
  public static native void sendKeepAlives();
}
