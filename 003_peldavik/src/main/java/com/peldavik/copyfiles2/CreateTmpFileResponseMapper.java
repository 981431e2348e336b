/*
 * Turns a create-tmp-file RPC reply into a TargetFileInfo that also carries the parent id given at
 * construction. RemoteMrcFileSystem uses it as the response mapper for createTmpFile.
 */
package com.peldavik.copyfiles2;

import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse;

import java.util.function.Function;

class CreateTmpFileResponseMapper implements Function {
  final long parentId;
  final RemoteMrcFileSystem owner;

  CreateTmpFileResponseMapper(RemoteMrcFileSystem owner, long parentId) {
    this.owner = owner;
    this.parentId = parentId;
  }

  public TargetFileInfo wrapResponse(MRCEXTENDED$CreateTmpFileResponse rsp) {
    return new CreatedTmpFileInfo(this, rsp);
  }

  @Override
  public Object apply(Object o) {
    return wrapResponse((MRCEXTENDED$CreateTmpFileResponse) o);
  }
}
