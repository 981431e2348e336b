/*
 * Collects written bytes in a chain of pooled buffers. The first buffer is allocated up front, and
 * an extra buffer is appended whenever the current one reports less room than a write needs.
 * byteCount keeps the running total, including the content of buffers added from outside. flip()
 * puts every buffer into read mode for toByteArray, and releaseBuffers() frees them all through
 * BufferPool.
 */
package com.peldavik.foundation.buffer;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReusableBufferOutputStream extends OutputStream {

  private static final IntegerConstant defaultBufferSize = new IntegerConstant("foundation.buffer.ReusableBufferOutputStream.defaultBufferSize", 8192);

  /**
   * Initial capacity of the extra-buffer list, which is created lazily on the first overflow or
   * added buffer.
   */
  private static final int listCapacity = 15;

  private static final byte[] emptyBytes = new byte[0];

  private final int bufferSize;

  private final ReusableBuffer firstBuffer;
  /**
   * Stays null until a second buffer is needed, and every method reads null as meaning that only
   * firstBuffer holds data.
   */
  private List extraBuffers;
  private ReusableBuffer currentBuffer;
  // keeps track of the total number of bytes since firstBuffer could already be
  // full
  private int byteCount;

  public ReusableBufferOutputStream() {
    this(defaultBufferSize.get());
  }

  public ReusableBufferOutputStream(int bufferSize) {
    this.bufferSize = bufferSize;
    firstBuffer = BufferPool.allocate(bufferSize);
    this.currentBuffer = firstBuffer;
    this.byteCount = 0;
  }

  /**
   * Helper method to provide space for new written data. If necessary allocate
   * new buffer.
   */
  private ReusableBuffer ensureRemaining(int size) {
    // With bufferSize 8192, a 10000-byte write allocates a 10000-byte buffer, while a 100-byte
    // write that no longer fits gets a fresh 8192-byte one. The room left in the old buffer then
    // goes unused.
    if (currentBuffer.remaining() < size) {
      if (extraBuffers == null)
        extraBuffers = new ArrayList(listCapacity);
      // bufferSize may be too small; the new buffer needs to be at least as big
      // as the needed size
      ReusableBuffer buffer = BufferPool.allocate(bufferSize >= size ? bufferSize : size);
      assert buffer != null;
      extraBuffers.add(buffer);
      currentBuffer = buffer;
    }
    return currentBuffer;
  }

  public void addBuffer(ReusableBuffer buffer) {
    assert buffer != null;

    // prepare next write to append at the end of the added buffer. In flip()
    // this position is used as the limit for this buffer
    this.currentBuffer = buffer;

    if (extraBuffers == null)
      extraBuffers = new ArrayList(listCapacity);
    buffer.position(buffer.limit());
    extraBuffers.add(buffer);
    // Counts the buffer's existing content, up to its limit, as already written.
    byteCount += buffer.limit();

  }

  public void addBuffers(List buffers, int size) {
    if (extraBuffers == null)
      extraBuffers = buffers;
    else
      extraBuffers.addAll(buffers);
    byteCount += size;
  }

  public void flip() {
    // Each buffer's limit becomes its written length and its position becomes zero, which is the
    // read state toByteArray expects.
    firstBuffer.flip();
    if (extraBuffers != null)
      for (Iterator it = extraBuffers.iterator(); it.hasNext();)
        ((ReusableBuffer) it.next()).flip();

    currentBuffer = firstBuffer;
  }

  public void releaseBuffers() {
    BufferPool.free(firstBuffer);
    if (extraBuffers != null)
      for (Iterator it = extraBuffers.iterator(); it.hasNext();)
        BufferPool.free((ReusableBuffer) it.next());
  }

  @Override
  public void write(int b) {
    ensureRemaining(1).put((byte) b);
    byteCount += 1;
  }

  @Override
  public void write(byte[] b) {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] bytes, int offset, int size) {
    ensureRemaining(size).put(bytes, offset, size);
    byteCount += size;
  }
  
  public void writeBuffer(ByteBuffer buf) {

    // Counts the whole source up front. The loop then drains it, asking for a new buffer whenever
    // the current one has less room than the source still holds.
    byteCount += buf.remaining();

    while (buf.hasRemaining()) {
      ensureRemaining(buf.remaining()).put(buf);
    }
  }

  public void writeInt(int i) {
    ensureRemaining(4).putInt(i);
    byteCount += 4;
  }

  public void reserveBytes(int n) {
    ReusableBuffer buf = ensureRemaining(n);
    // Moves past n bytes without writing them, so the gap lies within a single buffer and still
    // counts toward byteCount.
    buf.position(buf.position() + n);
    byteCount += n;
  }

  public ByteBuffer getByteBuffer() {
    // The duplicate shares the current buffer's content but has its own position and limit.
    // clear() sets these to zero and capacity, so callers see the whole buffer whatever the
    // stream's position is.
    ByteBuffer duplicate = currentBuffer.getBuffer().duplicate();
    duplicate.clear();
    return duplicate;
  }

  public ReusableBuffer[] getBuffers() {
    if (extraBuffers == null)
      return new ReusableBuffer[] { firstBuffer };
    ReusableBuffer[] bufs = new ReusableBuffer[extraBuffers.size() + 1];
    bufs[0] = firstBuffer;
    for (int i = 1; i <= extraBuffers.size(); i++) {
      bufs[i] = (ReusableBuffer) extraBuffers.get(i - 1);
      assert bufs[i] != null;
    }
    return bufs;
  }

  public List toBufferList() {
    if (extraBuffers == null) {
      return Lists.newArrayList(firstBuffer);
    } else {
      List ret = new ArrayList(1 + extraBuffers.size());
      ret.add(firstBuffer);
      ret.addAll(extraBuffers);
      return ret;
    }
  }

  public int getByteCount() {
    return byteCount;
  }
  
  public ByteString toByteString() {
    // Flips in place. An empty first buffer with no extra buffers gives an empty result.
    firstBuffer.flip();
    if (!firstBuffer.hasRemaining() && extraBuffers == null) {
      return ByteString.EMPTY;
    }

    ByteString res = ByteString.copyFrom(firstBuffer.getBuffer());

    if (extraBuffers == null) {
      return res;
    }

    for (Iterator it = extraBuffers.iterator(); it.hasNext();) {
      ReusableBuffer buf = (ReusableBuffer) it.next();
      buf.flip();
      // Stops at the first extra buffer that holds no bytes, so any buffers after it are left out.
      if (!buf.hasRemaining()) {
        break;
      }

      res = res.concat(ByteString.copyFrom(buf.getBuffer()));
    }

    return res;
  }
  
  @SuppressWarnings("unchecked")
  public byte[] toByteArray() {
    // Reads each buffer from its position to its limit without flipping, so the stream must
    // already be flipped. These reads move every position up to its limit.
    if (!firstBuffer.hasRemaining() && extraBuffers == null)
      return emptyBytes;

    if (extraBuffers == null) {
      byte[] single = new byte[firstBuffer.remaining()];
      firstBuffer.get(single, 0, single.length);
      return single;
    }

    // total number of bytes
    int totalSize = firstBuffer.remaining();
    for (ReusableBuffer buf : (List<ReusableBuffer>) extraBuffers) {
      if (!buf.hasRemaining())
        continue;
      totalSize += buf.remaining();
    }

    byte[] result = new byte[totalSize];

    // read from first buffer
    int position = 0;
    firstBuffer.get(result, position, firstBuffer.remaining());
    // With a flipped first buffer holding 100 bytes, position becomes 100 after the read, so the
    // first extra buffer is copied in at offset 100.
    position += firstBuffer.position();

    // read from extra buffers
    for (ReusableBuffer buf : (List<ReusableBuffer>) extraBuffers) {
      buf.get(result, position, buf.remaining());
      position += buf.position();
    }

    return result;
  }
}
