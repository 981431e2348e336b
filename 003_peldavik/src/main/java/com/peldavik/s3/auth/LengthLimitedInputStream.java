/*
 * Wraps a servlet input stream so that reads never return more than a fixed byte budget, counting
 * down a remaining counter as bytes are consumed. Each read method first reports end of stream
 * once the budget is spent. If the source is not ready, it throws a shared NotReadyException
 * instead of blocking. Readiness, listener registration and closing go to the wrapped source.
 * isFinished is also true once the budget reaches zero.
 */
package com.peldavik.s3.auth;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import lombok.SneakyThrows;

public class LengthLimitedInputStream extends ServletInputStream
{
    protected static final int END_OF_STREAM = -1;
    /**
     * A single preallocated instance, thrown through SneakyThrows from both read methods whenever
     * the source reports it is not ready.
     */
    private static final NotReadyException notReady = new NotReadyException();
    private final ServletInputStream source;
    /**
     * Bytes still allowed. It is lowered only by bytes actually read, and each request is clipped
     * to it, so it never drops below zero.
     */
    private long remaining;

    public LengthLimitedInputStream(final ServletInputStream source, final long maxLength)
    {
        this.source = source;
        this.remaining = maxLength;
    }

    @Override
    public int available()
    {
        // Reports the remaining budget, not what the source holds, capped to fit the int return
        // type; e.g. 5,000,000,000 remaining yields Integer.MAX_VALUE.
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    @Override
    @SneakyThrows
    public int read(final byte[] b, final int off, final int len)
    {
        assert(len > 0) : "Dangerous input stream requested length may cause infinite loops.";
        assert(b.length > 0) : "Dangerous input stream buffer size may cause infinite loops.";

        if (remaining == 0) return END_OF_STREAM;
        if (!source.isReady()) throw notReady;

        // The request is clipped to the budget: with len 8192 and 100 remaining, at most 100 bytes
        // are asked of the source.
        int bytesRead = source.read(b, off, (int) Math.min(len, remaining));
        // An end-of-stream result from the source leaves the budget unchanged and is passed
        // through to the caller.
        if (bytesRead != END_OF_STREAM) {
            remaining -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    @SneakyThrows
    public int read()
    {
        if (remaining == 0) return END_OF_STREAM;
        if (!source.isReady()) throw notReady;

        int byteRead = source.read();
        if (byteRead != END_OF_STREAM) {
            remaining -= 1;
        }
        return byteRead;
    }

    @Override
    public boolean isFinished()
    {
        return remaining == 0 || source.isFinished();
    }

    @Override
    public boolean isReady()
    {
        return source.isReady();
    }

    @Override
    public void setReadListener(final ReadListener readListener)
    {
        source.setReadListener(readListener);
    }

    @Override
    @SneakyThrows
    public void close()
    {
        super.close();
        source.close();
    }
}
