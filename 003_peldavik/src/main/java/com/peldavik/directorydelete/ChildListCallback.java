/*
 * Handles the reply to one listing requested by DirectoryTreeWalker: a listing is pushed as a
 * DirectoryFrame, and either outcome resumes the walk through walkNext.
 */
package com.peldavik.directorydelete;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.DirListing;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ChildListCallback extends ResultHandler {
    final DirectoryTreeWalker walker;
    final FileMetadataRecord entry;
    final ByteString path;

    ChildListCallback(DirectoryTreeWalker walker, FileMetadataRecord entry, ByteString path) {
        this.walker = walker;
        this.entry = entry;
        this.path = path;
    }

    public void onChildren(DirListing result) {
        DirectoryFrame frame = new DirectoryFrame(entry, path, result);
        // The tail is the top of the stack, so walkNext descends into this directory next.
        walker.stack.addLast(frame);
        this.walker.walkNext();
    }

    public void onError(RPC$RPCHeader$ErrorResponse error) {
        // Nothing is pushed on error, so this directory is skipped.
        this.walker.walkNext();
    }

    @Override
    public void onSuccess(Object o) {
        onChildren((DirListing) o);
    }

    @Override
    public void onFailure(Object o) {
        onError((RPC$RPCHeader$ErrorResponse) o);
    }
}
