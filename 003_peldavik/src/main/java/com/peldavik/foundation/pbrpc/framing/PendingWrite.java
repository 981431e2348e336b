/*
 * A queued write as PendingBuffers sees it: buffers, count, logging.
 */
package com.peldavik.foundation.pbrpc.framing;

import java.nio.ByteBuffer;

public interface PendingWrite {

    int getByteCount();

    ByteBuffer[] getBuffers();

    void logDebugInfo();
}
