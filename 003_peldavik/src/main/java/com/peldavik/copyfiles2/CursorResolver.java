/*
 * Resolves where listing should resume inside a directory, from a one-entry lookup starting at the
 * entry's directoryKey. The entry's directory flag is cleared, so the next listChildrenFrom reads
 * its entries directly. The wrapped handler then gets null when the lookup found nothing, the key
 * after the cursor entry when that entry still exists, or the key of the first entry found when
 * the cursor entry is gone.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.DirListing;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Arrays;
import java.util.Iterator;

class CursorResolver extends ResultHandler<DirListing, RPC$RPCHeader$ErrorResponse> {

  final FilteredFileLister owner;
  final DirectoryEntry entry;
  final ResultHandler handler;

  CursorResolver(FilteredFileLister owner, DirectoryEntry entry, ResultHandler handler) {
    this.owner = owner;
    this.entry = entry;
    this.handler = handler;
  }

  @Override
  public void onSuccess(DirListing t) {
    Iterator iterator = t.getEntries().iterator();
    entry.isDirectory = false;
    if (!iterator.hasNext()) {
      handler.succeed(null);
      return;
    }
    DirEntry m = (DirEntry) iterator.next();
    assert !iterator.hasNext() : "At most only one entry should be fetched to resolve directory iteration cursor";
    // Rebuilding the tree key from the returned entry's parent id and name shows whether the
    // lookup landed on the cursor entry itself.
    if (Arrays.equals(entry.directoryKey, IndexKeys.directoryTreeKey(m.getParentId(), m.getName()))) {
      handler.succeed(t.nextKey());
    } else {
      // The cursor entry is gone; continue from the entry found after it.
      assert m.getParentId() == entry.id;
      handler.succeed(IndexKeys.directoryTreeKey(m.getParentId(), m.getName()));
    }
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    handler.fail(error);
  }

}
