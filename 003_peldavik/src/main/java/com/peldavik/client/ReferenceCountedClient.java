package com.peldavik.client;

import com.peldavik.data.copyworker.ReferencedClient;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * The pooled client of the copy worker: file access by file id through a JniClient of the
 * storage system copied from or to, opened as InteractiveFileClient opens (flags 513 to truncate,
 * else 0). Shutting it down releases the JniClient.
 */
public class ReferenceCountedClient extends ReferencedClient {

    private final JniClient client;

    public ReferenceCountedClient(JniClient client) {
        this.client = client;
    }

    @Override
    public JNI$OpenResponse open(RPC$UserCredentials credentials, String volume, String fileId, boolean truncate,
            long size) {
        return client.openFileByIdWithOffset(credentials, volume, Long.parseLong(fileId), truncate ? 513 : 0, size,
                true, true, null, false, MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode.THIS_OVERLAY_WITH_UNDERLAYS);
    }

    @Override
    public void close(RPC$UserCredentials credentials, long fileHandle) {
        client.closeFile(credentials, fileHandle);
    }

    @Override
    public void read(long fileHandle, ReusableBuffer buffer, long offset, int length) {
        client.readFile(fileHandle, buffer, offset, length);
    }

    @Override
    public void write(long fileHandle, long offset, ReusableBuffer buffer) {
        client.writeFile(fileHandle, offset, buffer.getBuffer());
    }

    @Override
    protected void shutdown() {
        client.release();
    }
}
