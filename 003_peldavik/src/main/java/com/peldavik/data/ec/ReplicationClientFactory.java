/*
 * Turns a device id into a ReplicaRpcSender built from the registry's serviceDirectory; being a
 * Function lets the registry hand it straight to computeIfAbsent, and apply only casts the key and
 * calls create.
 */
package com.peldavik.data.ec;

import com.peldavik.common.common.ConfigHelper;

import java.util.function.Function;

class ReplicationClientFactory implements Function {
  final ReplicationClientRegistry registry;

  ReplicationClientFactory(ReplicationClientRegistry registry) {
    this.registry = registry;
  }

  public ReplicationClient create(ConfigHelper key) {
    return new ReplicaRpcSender(key, this.registry.serviceDirectory.createFifoReplicationClient(key), this.registry.serviceDirectory.getRpcTargetResolver());
  }

  @Override
  public Object apply(Object obj) {
    return create((ConfigHelper) obj);
  }
}
