/*
 * Collects the settings of a quorum operation, and build hands the builder itself to the
 * QuorumOperation constructor. Several setters only forward to another setter: operation name to
 * source address, local id to target, acks needed to quorum size, and response handler to
 * callback. Every setter except setSourceAddress asserts that build has not run yet, so those
 * setters fail after build when assertions are enabled.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.peldavik.common.common.ConfigHelper;

public class ReplicatedFileBuilder {
  public ReplicatedFileBuilder setSourceAddress(
      String sourceAddress) {
    // Unlike the other setters, this one does not check the built flag, only that the address is
    // non-empty; the default is "unknown".
    assert sourceAddress != null && !sourceAddress.isEmpty();
    this.sourceAddress = sourceAddress;
    return this;
  }

  /** The operation's name in logs (its source address). */
  public ReplicatedFileBuilder setOperationName(String operationName) {
    return setSourceAddress(operationName);
  }

  /** The local replica, whose answer the operation waits for (its target). */
  public ReplicatedFileBuilder setLocalId(ConfigHelper localId) {
    return setTarget(localId);
  }

  /** The answers needed for success (the quorum size). */
  public ReplicatedFileBuilder setAcksNeeded(int acksNeeded) {
    return setQuorumSize(acksNeeded);
  }

  public ReplicatedFileBuilder setResponseHandler(QuorumResponseHandler callback) {
    return setCallback(callback);
  }

  public ReplicatedFileBuilder setCallback(QuorumResponseHandler callback) {
    assert !built;
    this.callback = callback;
    return this;
  }

  public ReplicatedFileBuilder setResultMapper(ResultMapper resultMapper) {
    assert !built;
    this.resultMapper = resultMapper;
    return this;
  }

  public ReplicatedFileBuilder setTarget(ConfigHelper target) {
    assert !built;
    this.target = target;
    return this;
  }

  public ReplicatedFileBuilder setQuorumSize(int quorumSize) {
    assert !built;
    this.quorumSize = quorumSize;
    return this;
  }

  public ReplicatedFileBuilder setReplicaCount(int replicaCount) {
    assert !built;
    this.replicaCount = replicaCount;
    return this;
  }

  public ReplicatedFileBuilder setFileId(String fileId) {
    assert !built;
    this.fileId = fileId;
    return this;
  }

  /**
   * The operation waits for the answers of all replicas, so that every replica that failed is
   * known when it completes and can be retried.
   */
  public ReplicatedFileBuilder setRetryOnFailure(boolean value) {
    assert !built;
    this.waitForAllReplicas = value;
    return this;
  }

  public boolean hasTarget() {
    return target != null;
  }
  ConfigHelper target;
  int quorumSize, replicaCount;
  String fileId, sourceAddress = "unknown";
  QuorumResponseHandler callback;
  ResultMapper resultMapper;
  /**
   * Default is to ack early.
   */
  boolean waitForAllReplicas;
  private boolean built;

  void validate() {
    Preconditions.checkNotNull(callback, "no callback given");
    Preconditions.checkNotNull(resultMapper, "no result mapper given");
    Preconditions.checkNotNull(fileId, "no file id given");

    // Example: 3 replicas with a quorum of 4 are rejected, while a quorum of 3 passes.
    Preconditions.checkArgument(replicaCount >= quorumSize,
        "The quorum size exceeds the number of replicas: "
        + "num replicas %s <= quorum size %s", replicaCount, quorumSize);
    // This accepts any quorum that is zero or positive, so only negative sizes are rejected.
    Preconditions.checkArgument(quorumSize > 0 || quorumSize == 0,
        "invalid quorum size: %s", quorumSize);
    // A zero quorum passes only when waitForAllReplicas has been set through
    // setRetryOnFailure(true).
    Preconditions.checkArgument(quorumSize != 0 || waitForAllReplicas, "must wait for all replicas if no valid quorum size is given");
  }

  public QuorumOperation build() {
    // The flag is set before the constructor runs, so it stays set even if construction throws.
    built = true;
    return new QuorumOperation(this);
  }

}
