package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.policy.PolicyListener;

/** Reads the target of a symbolic link by path (the high-level service's readlink). */
public class SymlinkTargetReader extends ReadlinkHandler {

    public SymlinkTargetReader(FileLayoutFactory layoutFactory) {
        super(layoutFactory);
    }

}
