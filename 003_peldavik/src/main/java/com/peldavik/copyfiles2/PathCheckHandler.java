package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Checks that the path a listing resumes at still exists below the root: then the records along
 * it are passed on; if it is gone, the listing starts over at the root.
 */
class PathCheckHandler extends ResultHandler<FileMetadataRecord[], RPC$RPCHeader$ErrorResponse> {
  /** The resume path and the records from the file system root down to it. */
  static final class Resolved {
    final ByteString path;
    final FileMetadataRecord[] records;

    Resolved(ByteString path, FileMetadataRecord[] records) {
      this.path = path;
      this.records = records;
    }
  }

  final FilteredFileLister lister;
  final ResultHandler handler;
  final ByteString expected;
  final ByteString rootPath;

  PathCheckHandler(FilteredFileLister lister, ResultHandler handler, ByteString expected, ByteString rootPath) {
    this.lister = lister;
    this.handler = handler;
    this.expected = expected;
    this.rootPath = rootPath;
  }

  @Override
  public void onSuccess(FileMetadataRecord[] records) {
    if (records == null || records.length < 2 || !expected.startsWith(rootPath)) {
      handler.succeed(null);
    } else {
      handler.succeed(new Resolved(expected, records));
    }
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    if (error.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND
        || error.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
      // The resume path is gone: list from the root again.
      handler.succeed(null);
    } else {
      handler.fail(error);
    }
  }
}
