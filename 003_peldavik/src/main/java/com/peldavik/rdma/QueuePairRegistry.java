package com.peldavik.rdma;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.rpc.admission.AdmissionControl;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** The connected queue pairs of the RDMA server, by queue pair number. */
public class QueuePairRegistry {
  private final AdmissionControl admissionControl;
  private final Map<Integer, RdmaConnection> queuePairs = new ConcurrentHashMap<>();

  /** The requests themselves are recorded in the call history by the server workers. */
  QueuePairRegistry(AdmissionControl admissionControl, CallHistory callHistory) {
    this.admissionControl = admissionControl;
  }

  void register(int queuePairNum, ClientIdentity identity) {
    queuePairs.put(queuePairNum, new RdmaConnection(queuePairNum, identity));
  }

  RdmaConnection getQueuePair(int queuePairNum) throws IOException {
    RdmaConnection connection = queuePairs.get(queuePairNum);
    if (connection == null) {
      throw new IOException("Request on unknown queue pair " + queuePairNum);
    }
    return connection;
  }

  void release(RdmaConnection connection, long requestId) {
    if (connection.getAdmissionKey() != null) {
      admissionControl.release(connection.getAdmissionKey(), requestId);
    }
  }

  void sendKeepAlives() {
    RdmaBridge.sendKeepAlives();
  }

  /** Drops the queue pairs the native side found closed; their open requests are released. */
  void removeDeadQueuePairs() {
    for (int queuePairNum : RdmaBridge.getDeadQueuePairs()) {
      RdmaConnection connection = queuePairs.remove(queuePairNum);
      if (connection == null) {
        continue;
      }
      for (long requestId : connection.getPendingRequests()) {
        connection.unregisterRequest(requestId);
        release(connection, requestId);
      }
      Logging.logMessage(Logging.LEVEL_INFO, this, "Removed closed queue pair %s", connection);
    }
  }

  /** Queue pair number to a description of the connection, for the status page. */
  Map<String, String> getQueuePairStatuses() {
    Map<String, String> statuses = new TreeMap<>();
    for (RdmaConnection connection : queuePairs.values()) {
      statuses.put(String.valueOf(connection.getQueuePairNum()), connection.toString());
    }
    return statuses;
  }
}
