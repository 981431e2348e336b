package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.DirListing;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

/**
 * Takes one page of a directory listing: files become entries of the result list, directories are
 * pushed to be listed next. Then the listing goes on until enough entries are collected.
 */
class EntriesReadHandler extends ResultHandler<DirListing, RPC$RPCHeader$ErrorResponse> {
  final FilteredFileLister lister;
  final DirectoryEntry entry;
  final List list;
  final int key;
  final ResultHandler handler;

  EntriesReadHandler(FilteredFileLister lister, DirectoryEntry entry, List list, int key, ResultHandler handler) {
    this.lister = lister;
    this.entry = entry;
    this.list = list;
    this.key = key;
    this.handler = handler;
  }

  @Override
  public void onSuccess(DirListing listing) {
    byte[] nextKey = listing.nextKey();
    if (nextKey == null) {
      // The directory is done; its children pushed below are listed next.
      lister.pendingEntries.removeLastOccurrence(entry);
    } else {
      entry.parentKey = nextKey;
    }
    for (Object o : listing.getEntries()) {
      DirEntry child = (DirEntry) o;
      FileMetadataRecord record = child.getRecord();
      if (record.getFileType() == FileType.DIRECTORY) {
        lister.pendingEntries.addLast(
            new DirectoryEntry(record.getId(), entry.childPath(child.getName()), child.getName()));
      } else {
        ByteString path = entry.childPath(child.getName());
        // The path is the resume point: FilteredFileLister resumes a listing from a file path.
        list.add(new CopyFileEntry(child, path, path.toByteArray(), lister.offset++));
      }
    }
    if (list.size() >= key) {
      handler.succeed(java.util.Collections.unmodifiableList(list));
    } else {
      lister.listChildrenFrom(key, list, handler);
    }
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    handler.fail(error);
  }
}
