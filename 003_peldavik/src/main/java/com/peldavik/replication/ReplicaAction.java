/*
 * Callback that receives one replica's info, as run by NotifyTask.
 */
package com.peldavik.replication;

public interface ReplicaAction {
  void apply(ReplicaInfo replica);
}
