package com.peldavik.bridge;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/** Assets for a direct I/O file, not page cached. */
public class DirectIoFile implements Closeable {
  public static final int FADVISE_NORMAL = 0;
  public static final int FADVISE_RANDOM = 1;
  public static final int FADVISE_SEQUENTIAL = 2;
  public static final int FADVISE_WILLNEED = 3;
  public static final int O_CREAT = 0x40;
  public static final int O_TRUNC = 0x200;
  public static final int O_APPEND = 0x400;
  public static final int O_DIRECTORY = 0x4000;
  public static final int O_RDWR = 0x2;
  public static final int MADV_DONTNEED = 5;
  public static final int FALLOC_FL_PUNCH_HOLE = 0x2 | 0x1;

  public static final int FALLOC_FL_COLLAPSE_RANGE = 0x8 | 0x4 | 0x1;

  public static final int FALLOC_FL_ZERO_RANGE = 0x10 | 0x8;

  public static final int FALLOC_FL_INSERT_RANGE = 0x10 | 0x8 | 0x4;

  public static final int FALLOC_FL_UNSHARE_RANGE = 0x10 | 0x8 | 0x4 | 0x2;

  /** errno value for disk full */
  public static final int ERRNO_ENOSPC = 28;
  /** errno value for quota (warnings) */
  public static final int ERRNO_EDQUOT = 121;
  /** errno value of -EIO */
  public static final int ERRNO_EIO_ALT = 122;

  /** Mode 384 (octal 600) passed to nativeOpen by {@link DirectIoFile#open(int)} */
  public static final int OPEN_MODE_0600 = 384;

  public static final int OPEN_MODE_0600_DEFAULT = OPEN_MODE_0600;

  public static final int MADV_NORMAL = 0;
  public static final int MADV_RANDOM = 1;
  public static final int MADV_SEQUENTIAL = 2;
  public static final int MADV_WILLNEED = 3;
  public static final int MADV_FREE = 4;
  public static final int MADV_REMOVE = 5;

  public static final int VALUE_0 = 0;

  public static final int VALUE_1 = 1;
  public static final int VALUE_2 = 2;
  public static final int VALUE_3 = 3;
  public static final int VALUE_4 = 4;

  public static final int SYNC_FILE_RANGE_WAIT_BEFORE = 0x1;

  public static final int SYNC_FILE_RANGE_WRITE = 0x2;
  public static final int SYNC_FILE_RANGE_WAIT_AFTER = 0x4;

  static {
    NativeLibraryLoader.load("bridgejni");
  }

  /**
   * This NO_FD must be used by all instances that do not have a file handle open
   */
  private static final int NO_FD = -1;

  /**
   * fd holds NO_FD whenever no descriptor is open. read, write, truncate, size and sync refuse to
   * run in that state.
   */
  private final String path;
  // internal
  int fd = NO_FD;

  public static final int ALLOCATE_KEEP_SIZE = 1;
  public static final int ALLOCATE_PUNCH_HOLE = 2;

  public DirectIoFile(String path) {
    this.path = path;
  }

  /**
   * Open a new file for reading or for writing or both, with direct i/o. In contrast to the POSIX
   * libc "open" function, the mode is always 0600.
   */
  public static DirectIoFile openFile(String path, int flags) throws FileNotFoundException {
    // If open throws, the new instance is dropped and nothing is returned.
    DirectIoFile result = new DirectIoFile(path);
    result.open(flags);
    return result;
  }

  /**
   * Open a new file for reading or for writing or both, with direct i/o. In contrast to the POSIX
   * libc "open" function, the mode is always 0600.
   */
  public void open(int flags) throws FileNotFoundException {
    // access mode bits 3 are not a valid access mode
    assert (flags & 3) != 3;
    // The native result is either a descriptor or a negated errno. The mode is fixed to 0600
    // whatever the flags.
    fd = (int) checkSyscallResult(nativeOpen(path, flags, OPEN_MODE_0600));
  }

  /**
   * SneakyThrows lets the checked FileNotFoundException and CallErrorException escape from callers
   * that declare no IOException.
   */
  @SneakyThrows
  private static long checkSyscallResult(long fd) {
    if (fd >= 0) {
      return fd;
    }

    // Negative results are -errno. -2 (ENOENT) becomes FileNotFoundException; anything else
    // becomes a CallErrorException carrying the positive errno, e.g. -28 gives errno 28.
    switch (-(int) fd) {
      // ENOENT
      case 2 -> throw new FileNotFoundException("Could not find file");
      default ->
          throw new CallErrorException(-(int) fd, "Call returned: " + (-(int) fd));
    }
  }

  /** Close the file. */
  @Override
  public void close() {
    // fd is reset only after a successful close. If the close fails, the exception leaves fd set
    // and isOpen still true.
    if (fd == NO_FD) {
      return;
    }
    checkSyscallResult(nativeClose(fd));
    fd = NO_FD;
  }

  private static native int nativeOpen(String path, int flags, int mode);

  private static native int nativeClose(int fd);

  private static native long nativeGetAllocatedSize(int fd);

  private static native long[] nativeGetSizes(int fd);

  public boolean isOpen() {
    return fd != NO_FD;
  }

  public String getName() {
    return path;
  }

  /** Get the allocated size of the file. */
  public long getAllocatedSize() {
    return checkSyscallResult(nativeGetAllocatedSize(fd));
  }

  /** Get physical and logical size. */
  public long[] getSizes() {
    long[] result = nativeGetSizes(fd);
    // The first element doubles as the status. A negative value is -errno and throws before the
    // array is returned.
    checkSyscallResult(result[0]);
    return result;
  }

  /**
   * Read into buffer. The buffer is advanced by the number of bytes read.
   *
   * <p>buffer must be direct.
   *
   * <p>Returns the number of bytes read, which might be less than the bytes requested if the end
   * of the file is reached.
   */
  public int read(ByteBuffer buffer, long offset) {
    Preconditions.checkArgument(fd != NO_FD, "File is closed");
    checkDirectBuffer(buffer);
    // Position and limit are handed over as they are, so the bytes read land in [position, limit[.
    int read =
        (int) checkSyscallResult(pread(fd, buffer, buffer.position(), buffer.limit(), offset));
    Preconditions.checkState(read >= 0, "Unexpected read result: ", read);
    // A short read is returned as is and not retried; the position moves only by the bytes
    // actually read.
    buffer.position(buffer.position() + read);
    return read;
  }

  /**
   * Write buffer into "fd" at "offset". The buffer is advanced by the number of bytes written.
   *
   * <p>buffer must be direct.
   *
   * <p>This method only returns the number of bytes written, never a value short of the buffer
   * size.
   */
  public int write(ByteBuffer buffer, long offset) {
    Preconditions.checkArgument(fd != NO_FD, "File is closed");
    checkDirectBuffer(buffer);
    int written =
        (int) checkSyscallResult(pwrite(fd, buffer, buffer.position(), buffer.limit(), offset));
    Preconditions.checkState(written >= 0, "Unexpected write result");
    // A short write counts as an error. IllegalStateException is thrown and the buffer position
    // stays unchanged.
    Preconditions.checkState(
        written == buffer.limit() - buffer.position(), "Unexpected short write");
    buffer.position(buffer.position() + written);
    return written;
  }

  /**
   * Read into two buffers. The buffers are advanced by the number of bytes read.
   *
   * <p>buffers must be direct.
   *
   * <p>Returns the number of bytes read, which might be less than the bytes requested if the end
   * of the file is reached.
   */
  public int readVectored(ByteBuffer buffer1, ByteBuffer buffer2, long offset) {
    Preconditions.checkArgument(fd != NO_FD, "File is closed");
    checkDirectBuffer(buffer1);
    checkDirectBuffer(buffer2);
    int read =
        (int)
            checkSyscallResult(
                preadv(
                    fd,
                    buffer1,
                    buffer1.position(),
                    buffer1.limit(),
                    buffer2,
                    buffer2.position(),
                    buffer2.limit(),
                    offset));
    Preconditions.checkState(read >= 0, "Unexpected read result: ", read);
    // Bytes are credited to buffer1 first, then to buffer2, as with readv. E.g. with 4096
    // remaining in each and 5000 read, buffer1 advances 4096 and buffer2 advances 904.
    int buffer1BytesRead = Math.min(read, buffer1.limit() - buffer1.position());
    int buffer2BytesRead = read - buffer1BytesRead;

    buffer1.position(buffer1.position() + buffer1BytesRead);
    buffer2.position(buffer2.position() + buffer2BytesRead);
    return read;
  }

  /**
   * Write buffers into "fd" at "offset". The buffers are advanced by the number of bytes written.
   *
   * <p>buffers must be direct.
   */
  public int writeVectored(ByteBuffer[] buffers, long offset) {
    return writeVectoredFd(this.fd, buffers, offset);
  }

  public static int writeVectoredFd(int fd, ByteBuffer[] buffers, long offset) {
    // Positions and limits are captured before the call, so the native side sees each buffer's
    // [position, limit[.
    int[] positions = new int[buffers.length];
    int[] limits = new int[buffers.length];
    for (int i = 0; i < buffers.length; i++) {
      ByteBuffer buffer = buffers[i];
      checkDirectBuffer(buffer);
      positions[i] = buffer.position();
      limits[i] = buffer.limit();
    }
    int written = (int) checkSyscallResult(pwritev(fd, offset, buffers, positions, limits));
    Preconditions.checkState(written >= 0, "Unexpected write result");
    int initialWriteSize = written;
    // The written count is spread over the buffers in array order, filling each one before the
    // next. E.g. with 100, 50 and 30 remaining and 120 written, they advance 100, 20 and 0.
    for (ByteBuffer buffer : buffers) {
      int bytesWritten = Math.min(written, buffer.remaining());
      buffer.position(buffer.position() + bytesWritten);
      written -= bytesWritten;
    }
    // With assertions on, a written count larger than the total remaining fails here.
    assert written == 0 : written;

    return initialWriteSize;
  }

  /** Write buffers into "fd" at "offset", as {@link #writeVectoredFd}. */
  public static int write(int fd, ByteBuffer[] buffers, long offset) throws IOException {
    return writeVectoredFd(fd, buffers, offset);
  }

  /** sync_file_range on "fd", as {@link #syncRangeWithFlagsForFd}. */
  public static void syncFileRange(int fd, long offset, long numBytes, int flags)
      throws IOException {
    syncRangeWithFlagsForFd(fd, offset, numBytes, flags);
  }

  /**
   * Only direct buffers may reach the native calls; heap buffers fail with
   * IllegalArgumentException before any I/O.
   */
  private static void checkDirectBuffer(ByteBuffer buffer) {
    Preconditions.checkArgument(buffer.isDirect(), "Non-direct ByteBuffer");
    Preconditions.checkArgument(buffer.limit() <= buffer.capacity(), "limit out of bounds");
    Preconditions.checkArgument(buffer.position() <= buffer.limit(), "position out of bounds");
  }

  /** Truncate the file to newSize. */
  public void truncate(long newSize) {
    Preconditions.checkArgument(fd != NO_FD, "File is closed");
    checkSyscallResult(nativeTruncate(fd, newSize));
  }

  public long size() {
    Preconditions.checkArgument(fd != NO_FD, "File is closed");
    return checkSyscallResult(nativeStatSize(fd));
  }

  public void sync(boolean dataOnly) {
    Preconditions.checkArgument(fd != NO_FD, "File is closed");
    checkSyscallResult(nativeSync(fd, dataOnly));
  }

  public static native int getFileDescriptor(FileDescriptor fileDescriptor);

  private static native long pread(int fd, ByteBuffer buffer, long bufPos, long len, long offset);

  private static native long pwrite(int fd, ByteBuffer buffer, long bufPos, long len, long offset);

  private static native long preadv(
      int fd,
      ByteBuffer buffer1,
      long bufPos1,
      long len1,
      ByteBuffer buffer2,
      long bufPos2,
      long len2,
      long offset);

  private static native long pwritev(
      int fd, long offset, ByteBuffer[] buffers, int[] bufPosArray, int[] lenArray);

  private static native int nativeTruncate(int fd, long newSize);

  private static native long nativeStatSize(int fd);

  private static native int nativeSync(int fd, boolean dataOnly);

  public static native ByteBuffer allocateDirectAligned(int size, int align);

  private static native int nativeSyncFileRangeAndWait(int fd, long offset, long numBytes);

  private static native int nativeSyncFileRangeWithFlags(
      int fd, long offset, long numBytes, int flags);

  /** Sync the file range specified by offset and numBytes to storage. */
  public void syncRange(long offset, long numBytes) throws IOException {
    checkSyscallResult(nativeSyncFileRangeAndWait(this.fd, offset, numBytes));
  }

  /** Sync the file range specified by offset and numBytes to storage. */
  public static void syncRangeForDescriptor(FileDescriptor fd, long offset, long numBytes) {
    // getFileDescriptor first turns the Java FileDescriptor into its numeric descriptor.
    checkSyscallResult(nativeSyncFileRangeAndWait(getFileDescriptor(fd), offset, numBytes));
  }

  /**
   * Sync the file range specified by offset and numBytes to storage with the given flags.
   *
   * @param flags SYNC_FILE_RANGE_WAIT_BEFORE SYNC_FILE_RANGE_WRITE SYNC_FILE_RANGE_WAIT_AFTER
   */
  public static void syncRangeWithFlagsForDescriptor(
      FileDescriptor fd, long offset, long numBytes, int flags) {
    checkSyscallResult(nativeSyncFileRangeWithFlags(getFileDescriptor(fd), offset, numBytes, flags));
  }

  /** Sync the file range specified by offset and numBytes to storage. */
  public static void syncRangeForFd(int fd, long offset, long numBytes) {
    checkSyscallResult(nativeSyncFileRangeAndWait(fd, offset, numBytes));
  }

  /**
   * Sync the file range specified by offset and numBytes to storage with the given flags.
   *
   * @param flags SYNC_FILE_RANGE_WAIT_BEFORE SYNC_FILE_RANGE_WRITE SYNC_FILE_RANGE_WAIT_AFTER
   */
  public static void syncRangeWithFlagsForFd(int fd, long offset, long numBytes, int flags) {
    checkSyscallResult(nativeSyncFileRangeWithFlags(fd, offset, numBytes, flags));
  }

  private static native int nativePosixFadvise(int fd, long offset, long nbytes, int advice);

  private static native int nativePosixMadvise(
      ByteBuffer mappedBuffer, long offset, long nbytes, int advice);

  // posix interface wrapper for fadvise
  // advise refers to an offset + len for the file descriptor
  public void advise(long offset, long len, int advice) {
    checkSyscallResult(nativePosixFadvise(fd, offset, len, advice));
  }

  // posix interface wrapper for madvise
  // advise refers a (mapped!) buffer from offset to offset + len
  public static void adviseMapped(ByteBuffer mappedBuffer, long offset, long len, int advice) {
    checkSyscallResult(nativePosixMadvise(mappedBuffer, offset, len, advice));
  }

  public static native int nativeFallocate(int fd, long offset, long len, int mode);

  public void allocate(long offset, long len, int mode) {
    checkSyscallResult(nativeFallocate(fd, offset, len, mode));
  }
}
