/*
 * Read-only view of the destination temporary file: its id, its name bytes, its parent id and its
 * state from the create-tmp-file response.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$TargetFileState;

/**
 * Information for the destination tmp file.
 */
public interface TargetFileInfo {
    public long getFileId();
    public ByteString getName();
    public long getParentId();

    public MRCEXTENDED$CreateTmpFileResponse$TargetFileState getTargetFileState();
}
