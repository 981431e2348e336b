package com.peldavik.foundation.pbrpc.framing;

import com.google.common.collect.Lists;
import com.peldavik.foundation.logging.Logging;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * A collection of byte buffers for use with {@link
 * java.nio.channels.SocketChannel#write(ByteBuffer[])} and
 * association with {@link PendingWrite}.  At the time of a write,
 * {@link #append} is invoked to extend the buffer set. After the call
 * to write(), {@link #collectCompleted} must be invoked to pick up
 * flushed buffers.  If the write operation has stalled (write returns
 * 0), {@link #getPendingWrites} can be used to identify the writes
 * that are having problems.
 *
 * Note that {@link #collectCompleted} must be invoked with the
 * result of write() *even if write() returned 0*.
 */
public class PendingBuffers {

    private ByteBuffer[] buffers = new ByteBuffer[0];
    private PendingWrite[] pendingWrites = new PendingWrite[0];
    private int pendingCount = 0;
    int offset = 0;
    private boolean pending = false;

    /** Append additional PendingWrites to the buffers to be written socket*/
    public ByteBuffer[] append(Collection<? extends PendingWrite> newPendingWrites)
    {
        // count new buffers
        int newBuffersCount = 0;
        for (PendingWrite pendingWrite : newPendingWrites) {
            // Array slots are sized by getByteCount(), so it must equal getBuffers().length for
            // each write. Each write also needs at least one buffer.
            newBuffersCount += pendingWrite.getByteCount();
            if (Logging.isDebug()) {
                pendingWrite.logDebugInfo();
            }
        }

        // create new arrays
        ByteBuffer[] newBuffers = new ByteBuffer[(buffers.length - offset) + newBuffersCount];
        // Buffers before offset are already flushed and are dropped. Example: 5 buffers with
        // offset 3, plus new writes totalling 2 buffers, give 4 slots.
        PendingWrite[] newClosables = new PendingWrite[newBuffers.length];

        // copy old writes
        System.arraycopy(buffers, offset, newBuffers, 0, newBuffers.length - newBuffersCount);
        System.arraycopy(pendingWrites, offset, newClosables, 0, newBuffers.length - newBuffersCount);
        offset = 0;
        int position = newBuffers.length - newBuffersCount;
        for (PendingWrite newPendingWrite : newPendingWrites) {
            // copy buffers, register the write at its last buffer
            ByteBuffer[] pendingBuffers = newPendingWrite.getBuffers();
            System.arraycopy(pendingBuffers, 0, newBuffers, position, pendingBuffers.length);
            // Buffers go out in order, so a write is complete once its last buffer is drained.
            newClosables[position + pendingBuffers.length - 1] = newPendingWrite;
            pendingCount++;
            position += pendingBuffers.length;
        }

        pendingWrites = newClosables;
        buffers = newBuffers;
        pending = true;
        return buffers;
    }

    public List collectCompleted(long writtenBytes){
        assert writtenBytes >= 0;
        List<PendingWrite> readyToClose = Lists.newArrayList();

        // advance offset to collect all buffers that now have no remaining bytes
        offset = 0;
        // writtenBytes is only asserted. Completion is found again from buffer positions, which
        // the socket write advanced. Rescanning from 0 does no harm because collected slots are
        // already null.
        while (offset < buffers.length && !buffers[offset].hasRemaining()) {
            if (pendingWrites[offset] != null) {
                if (Logging.isDebug()) {
                    pendingWrites[offset].logDebugInfo();
                }
                readyToClose.add(pendingWrites[offset]);
                pendingWrites[offset] = null;
                pendingCount--;
            }
            offset++;
        }
        pending = offset < buffers.length;
        return readyToClose;
    }

    public Collection<PendingWrite> getPendingWrites()
    {
        List<PendingWrite> result = Lists.newArrayList();
        for (int i = offset; i < pendingWrites.length; i++) {
            if (pendingWrites[i] != null) {
                result.add(pendingWrites[i]);
            }
        }
        return result;
    }

    public boolean isPending()
    {
        return pending;
    }

    /**
     * Only for a fresh instance. No writes are registered here, so collectCompleted never reports
     * these buffers and size() stays unchanged.
     */
    public void setBuffers(ByteBuffer[] buffers)
    {
        assert this.buffers.length == 0;
        assert pendingWrites.length == 0;
        this.buffers = buffers;
        pendingWrites = new PendingWrite[this.buffers.length];
        pending = true;
    }

    /**
     * @return The count of pending writes
     */
    public int size()
    {
        // Counts writes, not buffers.
        return pendingCount;
    }

    @Override
    public String toString()
    {
        return buffers.length + " buffers";
    }
}
