package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Resolves paths of volumes for the copy tasks; the handler gets the metadata of the path's
 * target.
 */
public interface MetadataLookup {

    void resolvePath(ByteString volumeUuid, ByteString path, ResultHandler handler);
}
