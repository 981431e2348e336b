package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Starts the listing once the resume path is checked: from the records along the resume path the
 * lister rebuilds the directories still to be listed (or starts at the root), then fills its pool.
 */
class ListingStartHandler extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
  final FilteredFileLister lister;

  ListingStartHandler(FilteredFileLister lister) {
    this.lister = lister;
  }

  @Override
  public void onSuccess(Object result) {
    PathCheckHandler.Resolved resolved = (PathCheckHandler.Resolved) result;
    if (resolved == null) {
      lister.addPathEntries(null, null);
    } else {
      lister.addPathEntries(resolved.path, resolved.records);
    }
    lister.cursor.scheduleFill();
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    lister.callback.fail(error);
  }
}
