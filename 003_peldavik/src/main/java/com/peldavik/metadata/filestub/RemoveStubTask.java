/*
 * Carries the arguments for one stub removal as a retryable transaction. Each attempt calls
 * FileStubAccessor.removeStubInTransaction, which opens a new session, so a retry works from
 * freshly read file attributes.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;

import com.peldavik.metadata.mirror.RetryingTransaction;

class RemoveStubTask extends RetryingTransaction {
  final ByteString volumeUuidBytes;
  final long fileNumber;
  /**
   * Null means remove the stub whatever its version.
   */
  final Long expectedVersion;
  final FileStubAccessor owner;

  RemoveStubTask(FileStubAccessor owner, ByteString volumeUuidBytes, long fileNumber, Long stubVersion) {
    this.owner = owner;
    this.volumeUuidBytes = volumeUuidBytes;
    this.fileNumber = fileNumber;
    this.expectedVersion = stubVersion;
  }

  public MRCDATAMODEL$RemoteFileStub doRemoveStub() {
    return owner.removeStubInTransaction(volumeUuidBytes, fileNumber, expectedVersion);
  }

  @Override
  public Object execute() {
    return doRemoveStub();
  }
}
