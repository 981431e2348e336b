/*
 * Maps a getattr reply to the file id in its stat buffer, boxed as a Long, so the resolveDirectory
 * callback receives only that id.
 */
package com.peldavik.copyfiles2;

import com.peldavik.proto.MRCHIGHLEVEL$getattrResponse;

import java.util.function.Function;

class GetFileIdResponseMapper implements Function {
  final RemoteMrcFileSystem owner;

  GetFileIdResponseMapper(RemoteMrcFileSystem owner) {
    this.owner = owner;
  }

  public Long extractFileId(MRCHIGHLEVEL$getattrResponse rsp) {
    return rsp.getStbuf().getFileId();
  }

  @Override
  public Object apply(Object o) {
    return extractFileId((MRCHIGHLEVEL$getattrResponse) o);
  }
}
