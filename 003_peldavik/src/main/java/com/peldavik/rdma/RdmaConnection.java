package com.peldavik.rdma;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.rpc.admission.Target;

import java.util.HashSet;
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

  @Override
  public String toString() {
    return "qp " + queuePairNum + " " + identity + " pending " + getPendingRequests().size();
  }
}
