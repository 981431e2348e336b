package com.peldavik.rdma;

/**
 * What an RDMA request registered when it was taken (on its queue pair, with admission control),
 * so that the registrations are undone when it is answered.
 */
public class QueuePairState {
  private final QueuePairRegistry registry;
  volatile boolean queuePairRegistered;
  volatile boolean admissionControlRegistered;

  QueuePairState(QueuePairRegistry registry) {
    this.registry = registry;
  }

  /** The request was answered (or dropped). */
  public void requestFinished(RdmaConnection connection, long requestId) {
    if (queuePairRegistered) {
      connection.unregisterRequest(requestId);
      queuePairRegistered = false;
    }
    if (admissionControlRegistered) {
      registry.release(connection, requestId);
      admissionControlRegistered = false;
    }
  }
}
