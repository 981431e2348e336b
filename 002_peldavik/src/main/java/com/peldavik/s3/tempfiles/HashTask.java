/*
 * Wraps one buffer as a runnable, so that feeding it into the stream's synchronous digest can run
 * on another thread; the buffer goes unchanged to syncDigest.update.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.foundation.buffer.ReusableBuffer;

/**
 * Feeds one buffer into the stream's synchronous digest.
 */
class HashTask implements Runnable {

    private final AsyncDigestStream stream;
    private final ReusableBuffer buffer;

    HashTask(AsyncDigestStream stream, ReusableBuffer buffer) {
        this.stream = stream;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        stream.syncDigest.update(buffer);
    }
}
