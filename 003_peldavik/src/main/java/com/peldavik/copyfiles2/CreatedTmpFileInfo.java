/*
 * Exposes a create-tmp-file reply as a TargetFileInfo. File id, name and state are read from the
 * wrapped response on each call, while the parent id comes from the mapper that created this
 * object.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$TargetFileState;

class CreatedTmpFileInfo implements TargetFileInfo {
  final MRCEXTENDED$CreateTmpFileResponse response;
  final CreateTmpFileResponseMapper mapper;

  CreatedTmpFileInfo(CreateTmpFileResponseMapper owner, MRCEXTENDED$CreateTmpFileResponse response) {
    this.mapper = owner;
    this.response = response;
  }

  @Override
  public long getFileId() {
    return this.response.getFileId();
  }

  @Override
  public ByteString getName() {
    return this.response.getName();
  }

  @Override
  public long getParentId() {
    // This is the sourceParentId that createTmpFile gave the mapper, not a value taken from the
    // reply.
    return this.mapper.parentId;
  }

  @Override
  public MRCEXTENDED$CreateTmpFileResponse$TargetFileState getTargetFileState() {
    return this.response.getTargetFileState();
  }
}
