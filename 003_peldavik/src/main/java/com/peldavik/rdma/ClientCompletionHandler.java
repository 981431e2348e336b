package com.peldavik.rdma;

import com.peldavik.rdma.RdmaBridge.Message;

/** Takes the responses of one native completion queue and hands them to the client. */
class ClientCompletionHandler implements Runnable {
  private final RdmaRpcClient client;
  private final int queueIndex;

  ClientCompletionHandler(RdmaRpcClient client, int queueIndex) {
    this.client = client;
    this.queueIndex = queueIndex;
  }

  @Override
  public void run() {
    Message message = new Message();
    while (!client.isShutdown()) {
      if (RdmaBridge.getNextClientMessage(message, queueIndex)) {
        client.handleResponse(message);
        message.reset();
      }
    }
  }
}
