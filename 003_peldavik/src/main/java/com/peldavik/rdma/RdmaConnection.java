package com.peldavik.rdma;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.rpc.admission.Target;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The server side of one connected queue pair: the client's identity, the admission key of its
 * requests and the requests taken and not answered yet.
 */
public class RdmaConnection {
  private final int queuePairNum;
  private final ClientIdentity identity;
  private final Set<Long> pendingRequests = new HashSet<>();
  private volatile Target admissionKey;

  RdmaConnection(int queuePairNum, ClientIdentity identity) {
    this.queuePairNum = queuePairNum;
    this.identity = identity;
  }

  public int getQueuePairNum() {
    return queuePairNum;
  }

  public ClientIdentity getClientIdentity() {
    return identity;
  }

  /** Requests are admitted by the RPC target and priority of their header. */
  public void registerHeader(RPC$RPCHeader$RequestHeader header) {
    admissionKey = new Target(header.getRpcTarget(), header.getPriority(), false);
  }

  public Target getAdmissionKey() {
    return admissionKey;
  }

  public synchronized void registerRequest(long requestId) {
    pendingRequests.add(requestId);
  }

  public synchronized void unregisterRequest(long requestId) {
    pendingRequests.remove(requestId);
  }

  public synchronized Set<Long> getPendingRequests() {
    return new HashSet<>(pendingRequests);
  }

  /**
   * Sends a response over the queue pair, its parts copied to direct buffers; the send completion
   * hands responseObject back (RdmaServerWorker).
   */
  public void sendResponse(Object responseObject, RPC$RPCHeader header, Message message, List attachments)
      throws IOException {
    ReusableBuffer[] parts = new RpcMessage(header, message, attachments).serialize(null);
    ByteBuffer[] buffers = new ByteBuffer[parts.length];
    int[] starts = new int[parts.length];
    int[] sizes = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      ByteBuffer part = parts[i].getBuffer().duplicate();
      part.position(0);
      buffers[i] = ByteBuffer.allocateDirect(part.remaining()).put(part);
      buffers[i].flip();
      sizes[i] = buffers[i].limit();
      BufferPool.free(parts[i]);
    }
    RdmaBridge.sendResponse(queuePairNum, responseObject, buffers, starts, sizes);
  }

  @Override
  public String toString() {
    return "qp " + queuePairNum + " " + identity + " pending " + getPendingRequests().size();
  }
}
