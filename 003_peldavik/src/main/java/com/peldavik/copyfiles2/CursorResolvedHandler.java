package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

/**
 * Continues a listing once the cursor of a directory entry is resolved: reading resumes at the
 * resolved key, or the directory is dropped if nothing is left in it.
 */
class CursorResolvedHandler extends ResultHandler<byte[], RPC$RPCHeader$ErrorResponse> {
  final FilteredFileLister lister;
  final int key;
  final List list;
  final ResultHandler handler;
  final DirectoryEntry entry;

  CursorResolvedHandler(FilteredFileLister lister, int key, List list, ResultHandler handler, DirectoryEntry entry) {
    this.lister = lister;
    this.key = key;
    this.list = list;
    this.handler = handler;
    this.entry = entry;
  }

  @Override
  public void onSuccess(byte[] resumeKey) {
    if (resumeKey == null) {
      // Nothing left in the directory.
      lister.pendingEntries.removeLastOccurrence(entry);
    } else {
      entry.parentKey = resumeKey;
    }
    lister.listChildrenFrom(key, list, handler);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    handler.fail(error);
  }
}
