/*
 * Checks that AsyncBodyReader finishes a request whose declared decoded length is zero. It wires
 * the reader to stub collaborators, calls onDataAvailable once, and expects the callback's
 * onComplete to have run. The async context, append writer and digest stream do nothing, so
 * completion is the only effect the test can see.
 */
package com.peldavik.s3.tempfiles;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.request2.S3Exception;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.servlet.AsyncContext;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import org.junit.jupiter.api.Test;

class AsyncBodyReaderTest {

    @Test
    void emptyBodyCompletes() {
        // The reader's buffers come from BufferPool, so the pool is set up for tests before any
        // reader exists.
        BufferPool.configureForTesting();
        // A dynamic proxy answers every AsyncContext call with null, so calls the reader makes on
        // it have no effect.
        AsyncContext async = (AsyncContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AsyncContext.class}, (proxy, method, args) -> null);
        // The x-amz-decoded-content-length header of "0" declares an empty body; every other
        // AuthContext argument is null.
        AuthContext request = new AuthContext(null, null, async, null, null,
                Collections.singletonMap("x-amz-decoded-content-length", "0"), null, null, null);
        // The stream is always ready and read returns -1 at once, yet isFinished stays false, so
        // completion cannot come from isFinished turning true.
        ServletInputStream body = new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }

            @Override
            public int read() {
                return -1;
            }
        };
        AtomicBoolean completed = new AtomicBoolean();
        AsyncBodyReader reader = new AsyncBodyReader(request, body, new AppendWriter() {
            @Override
            public void append(ReusableBuffer buffer) {
            }

            @Override
            public void close() {
            }
        }, new DigestStream() {
            @Override
            public void update(ReusableBuffer buffer) {
            }

            @Override
            public byte[] digest() {
                return null;
            }

            @Override
            public void close() {
            }
        }, new ResponseCallback() {
            @Override
            public void onComplete() {
                completed.set(true);
            }

            @Override
            public void onFailure(S3Exception error) {
            }
        });
        // onDataAvailable runs on a separate thread under a 10-second limit, so a reader that kept
        // waiting for more data fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), reader::onDataAvailable);
        assertTrue(completed.get());
    }
}
