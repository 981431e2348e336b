/*
 * Gives Java code a file-system client API (files, directories, extended attributes, ACLs, volume
 * lookups and erasure-coding repair) on top of a native adapter reached through JniAdapterBridge.
 * A constructor turns its options into a command-line style string array and creates the adapter
 * once. The resulting handle goes into every later native call, and the retry mode and strict flag
 * into most of them. Most methods first check that the handle is nonzero and the client is not
 * closed, serialize protobuf arguments to byte arrays, and turn a negative native result into a
 * DispatcherException through checkResult and errnoFromResult. Most methods that return structured
 * data let the native side fill a pooled ReusableBuffer, parse a protobuf message from it and free
 * the buffer in a finally block.
 */
package com.peldavik.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.ByteBufferInputStream;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.JNI$EcRebuildState;
import com.peldavik.proto.JNI$JniEcError;
import com.peldavik.proto.JNI$JniEcError$EcErrorCode;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.JNI$SetXattrRequest;
import com.peldavik.proto.JNI$ValidateFileSizeResponse;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.util.ByteStringUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * An instance either owns an adapter it created itself, or shares one obtained through
 * withRetryBehavior, which gives a different retry mode and turns strict mode off.
 */
public class JniClient {

    /**
     * Capacity of the pooled buffer that readdir writes into: 8 MiB, twice READDIR_MAX_BYTES,
     * which is the byte budget passed to the native call on each attempt.
     */
    private static final int MAX_READDIR_BUFFER_SIZE = 8388608;
    private static final int READDIR_MAX_BYTES = 4194304;
    /**
     * 64 KiB pooled buffer used for stat, ACL and consistency-check responses.
     */
    private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
    /**
     * Size in bytes of the pooled buffer that receives a serialized OpenResponse from open and
     * openById.
     */
    private static final int OPEN_BUFFER_SIZE = 50;
    /**
     * Number of probe-and-read rounds getXattr makes while the second native call keeps reporting
     * ERANGE.
     */
    private static final int XATTR_MAX_ATTEMPTS  = 3;

    /**
     * Apart from FLAG_NONE, each value is a single bit, so they can be combined with bitwise OR
     * without overlapping.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_16384 = 16384;

    /**
     * Compared with the negated native result, because the native calls report errors as negative
     * errno values.
     */
    private static final int ENOMEM = 12;
    private static final int ERANGE = 34;
    private static final int ENODATA = 61;

    /**
     * Native adapter handle, shared with any copies made by withRetryBehavior; release() sets it
     * to zero, after which every state check that tests it fails.
     */
    private long adapterHandle;

    /**
     * Set only by release(), and only when the native release succeeds. It is volatile, so that
     * write is visible to the unsynchronized state checks run from other threads.
     */
    private volatile boolean closed;

    /**
     * Numeric retry modes sent to the native layer; toJniRetryMode maps RetryBehavior values onto
     * them.
     */
    private static final int RETRY_MODE_NONE = 0;
    private static final int RETRY_MODE_INFINITE = 1;
    private static final int RETRY_MODE_INTERACTIVE = 3;
    private static final int RETRY_MODE_ONCE_PER_TARGET = 4;
    private static final int RETRY_MODE_NEVER = 5;

    /**
     * Fixed per instance; a different retry or strict setting requires a new instance from
     * withRetryBehavior or a constructor.
     */
    private final int retryMode;
    private final boolean strictMode;

    /**
     * Chains with lazyConnect true and strictMode false; the next constructor in the chain adds
     * noVolumeList true.
     */
    @SuppressWarnings("boxing")
    public JniClient(String[] registryHosts,
                     SslConfig sslConfig,
                     String clientUuid,
                     DIRTYPES$ServiceOrDeviceType clientType,
                     long cacheSize,
                     RetryOptions$RetryBehavior retryBehavior,
                     boolean disableMetadataCache,
                     REMOTECONFIGURATION$RemoteClientConfiguration remoteClientConfiguration) {
        this(registryHosts, sslConfig, clientUuid, clientType, cacheSize, retryBehavior, true, false, disableMetadataCache, remoteClientConfiguration);
    }
     
    /**
     * Returns a new client over the same adapter handle with another retry mode. In the copy,
     * strict mode is always false, whatever this instance had.
     */
    public JniClient withRetryBehavior(RetryOptions$RetryBehavior retryBehavior) {
    	return new JniClient(this, retryBehavior, false);
    }

    private JniClient(JniClient jniClient, RetryOptions$RetryBehavior newRetryBehavior, boolean newStrictMode) {
    	// The handle is copied, not recreated, and the copy has its own closed flag starting
    	// false. release() on either instance zeroes only that instance's handle field, and if the
    	// source was already released the copied handle is zero, so the copy's guarded methods
    	// fail their checks.
    	this.adapterHandle = jniClient.adapterHandle;
    	this.retryMode = toJniRetryMode(newRetryBehavior);
    	this.strictMode = newStrictMode;
	}

	/**
	 * Chains to the full constructor with noVolumeList set to true.
	 */
	@SuppressWarnings("boxing")
    public JniClient(String[] registryHosts,
                     SslConfig sslConfig,
                     String clientUuid,
                     DIRTYPES$ServiceOrDeviceType clientType,
                     long cacheSize,
                     RetryOptions$RetryBehavior retryBehavior,
                     boolean lazyConnect,
                     boolean strictMode,
                     boolean disableMetadataCache,
                     REMOTECONFIGURATION$RemoteClientConfiguration remoteClientConfiguration) {
        this(registryHosts, sslConfig, clientUuid, clientType, cacheSize, retryBehavior, lazyConnect, strictMode,
             disableMetadataCache, remoteClientConfiguration, true);
    }


    @SneakyThrows
    @SuppressWarnings("boxing")
    public JniClient(String[] registryHosts,
            SslConfig sslConfig,
            String clientUuid,
            DIRTYPES$ServiceOrDeviceType clientType,
            long cacheSize,
            RetryOptions$RetryBehavior retryBehavior,
            boolean lazyConnect,
            boolean strictMode,
            boolean disableMetadataCache,
            REMOTECONFIGURATION$RemoteClientConfiguration remoteClientConfiguration,
            boolean noVolumeList) {

		// Options are appended in a fixed order. For example, noVolumeList true, no SSL config,
		// uuid u1, cacheSize 1048576 and the metadata cache disabled give: --no-volume-list --uuid
		// u1 --cache-size 1048576 --metadata-cache-size 0 --log-rpc-retries=false.
		final List<String> cmdline = Lists.newArrayList();
		if (noVolumeList) {
			cmdline.add("--no-volume-list");
		}
		if (sslConfig != null) {
			cmdline.addAll(sslConfig.toCliArguments());
		}

		// A null or empty uuid omits the --uuid pair entirely instead of passing an empty value.
		if (!Strings.isNullOrEmpty(clientUuid)) {
			cmdline.add("--uuid");
			cmdline.add(clientUuid);
		}
		// Always present, even for a zero or negative cacheSize, which is passed through as its
		// decimal text.
		cmdline.add("--cache-size");
		cmdline.add(Long.toString(cacheSize));

		if (disableMetadataCache) {
			cmdline.add("--metadata-cache-size");
			cmdline.add("0");
		}
		// Always the last option, after the optional metadata-cache pair.
		cmdline.add("--log-rpc-retries=false");

		this.retryMode = toJniRetryMode(retryBehavior);
		this.strictMode = strictMode;

		// Checked only when assertions are enabled; it rejects a first registry host equal to the
		// exact text registry:.
		assert !registryHosts[0].equals("registry:");
		try{
			// clientType is sent as its protobuf enum number, and remoteClientConfiguration as
			// serialized bytes, or null when absent.
			this.adapterHandle =
					JniAdapterBridge.createAdapter(registryHosts,
							cmdline.toArray(new String[cmdline.size()]),
							clientType.getNumber(), lazyConnect,
							remoteClientConfiguration == null ? null : remoteClientConfiguration.toByteArray());

			// A zero handle counts as failure. The DispatcherException thrown here is itself
			// caught by the block below and replaced with one that carries the command line.
			if (adapterHandle == 0) {
				throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, "Failed to create JNI adapter");
			}
		} catch (Exception e) {
			// Any exception, including the zero-handle case, is logged and replaced by an EIO
			// DispatcherException whose message ends with the space-joined command line. The
			// original exception is not attached as a cause, and its errno is not kept.
			Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to create JNI adapter: %s %s", e.getMessage(), String.join(" ", cmdline));
			throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, "Failed to create JNI adapter " + e.getMessage() + " " + String.join(" ", cmdline));
		}
    }

    /**
     * Maps null and any unlisted behaviour to RETRY_MODE_NONE; only the unlisted case is logged,
     * at info level. For example, NEVER gives 5, INTERACTIVE gives 3 and null gives 0.
     */
    private static int toJniRetryMode(RetryOptions$RetryBehavior retryBehavior) {
        if (retryBehavior == null) {
            return RETRY_MODE_NONE;
        }
        switch (retryBehavior) {
        case INFINITELY:
            return RETRY_MODE_INFINITE;
        case INTERACTIVE:
            return RETRY_MODE_INTERACTIVE;
        case NEVER:
            return RETRY_MODE_NEVER;
        case ONCE_PER_TARGET:
            return RETRY_MODE_ONCE_PER_TARGET;
        default:
            Logging.logMessage(Logging.LEVEL_INFO, JniClient.class, "Unsupported JNI retry behavior %s.", retryBehavior);
            return RETRY_MODE_NONE;
        }
    }

    /**
     * Under the lock, the first call with a nonzero handle releases the adapter and zeroes the
     * handle whatever the native result. If releaseAdapter returns false, the client stays not
     * closed but no native release is tried again, and later calls keep returning false.
     */
    public synchronized boolean release() {
        if (!closed) {
            if (adapterHandle != 0) {
                closed = JniAdapterBridge.releaseAdapter(adapterHandle);
                adapterHandle = 0;
            }
        }
        return closed;
    }

    /**
     * Throws only when the result is negative and maps to a POSIXErrno other than NONE; the errno
     * name is appended in brackets and args fill the format. Zero and positive results, such as
     * handles, descriptors and byte counts, pass through. Callers may receive DispatcherException
     * even where their own signature does not declare it.
     */
    @SneakyThrows
    private void checkResult(long result, String fmt, Object... args) {
        RPC$POSIXErrno error = errnoFromResult(result);
        if (error != null && error != RPC$POSIXErrno.POSIX_ERROR_NONE) {
            throw new DispatcherException(error, fmt + " [" + error + "]", args);
        }
    }

    /**
     * Returns the native file handle. A size of -1 is sent, while createFileWithSize forwards the
     * caller's size in that position; null credentials are sent as null.
     */
    public long createFile(RPC$UserCredentials userCredentials,
                           ByteString fileName,
                           int owner,
                           int flags) throws DispatcherException {
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(fileName));
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);

        final long handle =
                JniAdapterBridge.create(adapterHandle,
                                        retryMode,
                                        userCredentials != null ? userCredentials.toByteArray() : null,
                                        fileName.toByteArray(),
                                        owner,
                                        flags,
                                        -1,
                                        null);
        // The handle is a long; a negative value carries an errno and raises DispatcherException
        // here before the value is returned.
        checkResult(handle, "Failed to create file %s", fileName.toStringUtf8());
        return handle;
    }

    /**
     * Identical to createFile except that size is forwarded where createFile sends -1.
     */
    public long createFileWithSize(RPC$UserCredentials userCredentials,
            ByteString fileName,
            int owner,
            int flags,
            long size) throws DispatcherException {
		Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(fileName));
		Preconditions.checkState(adapterHandle != 0);
		Preconditions.checkState(!closed);

		final long handle =
				JniAdapterBridge.create(adapterHandle,
						retryMode,
						userCredentials != null ? userCredentials.toByteArray() : null,
								fileName.toByteArray(),
								owner,
								flags,
								size,
								null);
		checkResult(handle, "Failed to create file %s", fileName.toStringUtf8());
		return handle;
	}

    /**
     * The native int result is used only to detect errors; the OpenResponse returned is parsed
     * from the 50-byte pooled buffer filled by the native call. This instance's strictMode and the
     * fileLock and lazyRead flags are forwarded unchanged.
     */
    @SneakyThrows
    @SuppressWarnings("boxing")
    public JNI$OpenResponse openFile(RPC$UserCredentials userCredentials,
                                     ByteString fileName,
                                     int flags,
                                     boolean fileLock,
                                     boolean lazyRead) throws DispatcherException {
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(fileName));
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);

        // Declared outside the try so that the finally block can return it to the pool after both
        // success and failure.
        ReusableBuffer buffer = null;
        try {
            buffer = BufferPool.allocate(OPEN_BUFFER_SIZE);
            final int errorOrFd = JniAdapterBridge.open(adapterHandle,
                                                        retryMode,
                                                        userCredentials != null ? userCredentials.toByteArray() : null,
                                                        fileName.toByteArray(),
                                                        flags,
                                                        buffer.getBuffer(),
                                                        strictMode,
                                                        fileLock,
                                                        null,
                                                        lazyRead);

            checkResult(errorOrFd, "Failed to open file %s", fileName.toStringUtf8());
            try {
            	// InvalidProtocolBufferException is a subclass of IOException, so the first catch
            	// takes malformed messages and the second takes other stream errors; both become
            	// EIO.
            	return JNI$OpenResponse.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (InvalidProtocolBufferException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            } catch(IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Delegates with a writeSizeHint of 0 and no writeSizeMap, keeping the other arguments as
     * given.
     */
    public JNI$OpenResponse openFileById(RPC$UserCredentials userCredentials,
                                         String volumeUuid,
                                         long fileId,
                                         int flags,
                                         boolean exclusive,
                                         boolean autorepair,
                                         boolean lazyRead,
                                         MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode openByIdMode) {
        return openFileByIdWithOffset(userCredentials, volumeUuid, fileId, flags,
                                      0, exclusive, autorepair, null, lazyRead, openByIdMode);

    }

    /**
     * Requires a non-empty volume uuid and a nonzero fileId. openByIdMode must be non-null, since
     * its enum number is read. Result handling matches openFile: the int is only checked, and the
     * response is parsed from the pooled 50-byte buffer, with parse failures reported as EIO.
     */
    @SneakyThrows
    public JNI$OpenResponse openFileByIdWithOffset(RPC$UserCredentials userCredentials,
                                                   String volumeUuid,
                                                   long fileId,
                                                   int flags,
                                                   long writeSizeHint,
                                                   boolean exclusive,
                                                   boolean autorepair,
                                                   byte[] writeSizeMap,
                                                   boolean lazyRead,
                                                   MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode openByIdMode) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(fileId != 0);

        ReusableBuffer buffer = null;
        try {
            buffer = BufferPool.allocate(OPEN_BUFFER_SIZE);
            final int errorOrFd =
                    JniAdapterBridge.openById(adapterHandle,
                                              retryMode,
                                              userCredentials != null ? userCredentials.toByteArray() : null,
                                              volumeUuid,
                                              fileId,
                                              flags,
                                              writeSizeHint,
                                              exclusive,
                                              strictMode,
                                              autorepair,
                                              buffer.getBuffer(),
                                              writeSizeMap,
                                              lazyRead,
                                              openByIdMode.getNumber());
            checkResult(errorOrFd, "Failed to open file on volume %s with id %d", volumeUuid, fileId);
            try {
                return JNI$OpenResponse.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (InvalidProtocolBufferException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            } catch(IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * fileHandle is forwarded as given; a negative native result raises DispatcherException naming
     * the handle.
     */
    public void closeFile(RPC$UserCredentials userCredentials, long fileHandle) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        final int result =
                JniAdapterBridge.close(adapterHandle,
                                       retryMode,
                                       userCredentials != null ? userCredentials.toByteArray() : null,
                                       fileHandle);
        checkResult(result, "Failed to close file handle %d", fileHandle);
    }

    /**
     * Fills the caller's direct ReusableBuffer from position zero with up to maxBytes bytes read
     * at fileOffset, then sets the limit to the count read. maxBytes must be positive and
     * fileOffset non-negative; a heap buffer is rejected with IllegalArgumentException.
     */
    public void readFile(long fileHandle,
                         ReusableBuffer buffer,
                         long fileOffset,
                         int maxBytes) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(maxBytes > 0);
        Preconditions.checkArgument(fileOffset >= 0);
        Preconditions.checkArgument(buffer.isDirect(), "JNI reads work only on direct buffers.");

        // Resets the position to zero and the limit to capacity, discarding earlier contents.
        // maxBytes is not compared with the buffer's capacity here.
        buffer.clear();

        final int bytesReadOrError =
                JniAdapterBridge.read(adapterHandle,
                                      retryMode,
                                      fileHandle,
                                      fileOffset,
                                      maxBytes,
                                      buffer.getBuffer());
        // Set the limit to the current position before checking the result;
        // the position itself is left unchanged.
        buffer.limit(buffer.position());

        checkResult(bytesReadOrError, "Failed to read from file offset %d", fileOffset);
        // Example: a result of 4096 leaves position 0 and limit 4096, so the caller reads exactly
        // the returned bytes; a result of 0 leaves an empty window.
        buffer.limit(bytesReadOrError);

        assert buffer.position() == 0;
    }

    /**
     * Sends the bytes between the buffer's position and limit. For example, position 10 and limit
     * 110 writes 100 bytes at fileOffset. The returned count is used only to detect errors.
     */
    public void writeFile(long fileHandle,
                          long fileOffset,
                          ByteBuffer buffer) {
        Preconditions.checkArgument(fileOffset >= 0);
        Preconditions.checkArgument(buffer.isDirect(), "ByteBuffer must be direct");

        final int written =
                JniAdapterBridge.nativeWrite(adapterHandle,
                                             retryMode,
                                             fileHandle,
                                             fileOffset,
                                             buffer,
                                             buffer.position(),
                                             buffer.remaining());
        checkResult(written, "Failed to write to file offset %d", fileOffset);
    }

    /**
     * Ints.toArray copies segmentObjectOrder in iteration order, so the collection's order is the
     * order the native layer receives; a null element throws NullPointerException.
     */
    @SuppressWarnings("boxing")
    void catchUpSegment(final long fileHandle,
                        final long segmentStartOffset,
                        final Collection<Integer> segmentObjectOrder) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        final int catchUpResult =
                JniAdapterBridge.nativeCatchUp(adapterHandle,
                                               retryMode,
                                               fileHandle,
                                               segmentStartOffset,
                                               Ints.toArray(segmentObjectOrder));
        checkResult(catchUpResult,
                    "Failed to CatchUp segmentStartOffset: %d",
                    segmentStartOffset);
    }

    /**
     * Takes the same arguments as catchUpSegment plus objectId; the error message names both
     * objectId and segmentStartOffset.
     */
    @SuppressWarnings("boxing")
    void rebuildObject(final long fileHandle,
                       final long segmentStartOffset,
                       final long objectId,
                       final Collection<Integer> segmentObjectOrder) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        final int rebuildObjectResult =
                JniAdapterBridge.rebuildObject(adapterHandle,
                                               retryMode,
                                               fileHandle,
                                               segmentStartOffset,
                                               objectId,
                                               Ints.toArray(segmentObjectOrder));
        checkResult(rebuildObjectResult,
                    "Failed to Rebuild object: %d segmentStartOffset: %d",
                    objectId,
                    segmentStartOffset);
    }

    /**
     * Takes the same arguments as catchUpSegment but calls the native stripe-rebuild entry point;
     * failures raise DispatcherException with the segment offset.
     */
    @SuppressWarnings("boxing")
    void rebuildStripes(final long fileHandle,
                         final long segmentStartOffset,
                         final Collection<Integer> segmentObjectOrder) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        final int rebuildObjectResult =
                JniAdapterBridge.rebuildStripes(adapterHandle,
                                                retryMode,
                                                fileHandle,
                                                segmentStartOffset,
                                                Ints.toArray(segmentObjectOrder));
        checkResult(rebuildObjectResult,
                    "Failed to Rebuild segmentStartOffset: %d",
                    segmentStartOffset);
    }

    /**
     * On success, returns a JniEcError parsed from a 64 KiB pooled buffer. An EPERM failure is
     * turned into a returned error with code CONSISTENCY_CHECK_SEGMENT_INCONSISTENT and the
     * exception's message, so callers must inspect the result rather than rely on an exception.
     * Any other DispatcherException, including EIO from parsing, is rethrown.
     */
    @SneakyThrows
    JNI$JniEcError checkConsistencyAndRepair(final long fileHandle,
                                             final long segmentStartOffset) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        // Allocated before the try, so the finally block runs only once allocation has succeeded.
        final ReusableBuffer buffer = BufferPool.allocate(DEFAULT_BUFFER_SIZE);
        try {
            @SuppressWarnings("unused")
            final int bytesReadOrError =
                    JniAdapterBridge.checkConsistencyAndRepair(adapterHandle,
                                                               retryMode,
                                                               fileHandle,
                                                               segmentStartOffset,
                                                               buffer.getBuffer());
            checkResult(bytesReadOrError,
                        "Failed to check consistency segmentStartOffset: %d",
                        segmentStartOffset);
            try {
                return JNI$JniEcError.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } catch (DispatcherException e) {
            /*
             * POSIX_ERROR_EPERM is returned by the library if segment check fails
             */
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EPERM) {
                return JNI$JniEcError.newBuilder().setEcErrorCode(JNI$JniEcError$EcErrorCode.CONSISTENCY_CHECK_SEGMENT_INCONSISTENT)
                                                  .setMessage(e.getErrorMessage())
                                                  .build();
            } else {
                throw e;
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Asynchronous, with no state checks. The open response is serialized, and the outcome reaches
     * resultHandler through a JniCallback that carries the EcRebuildState default instance as the
     * expected response type.
     */
    void fetchRebuildState(final MRCLOWLEVEL$openResponse resp,
                           final long segmentStartOffset,
                           final ResultHandler resultHandler) {
        JniAdapterBridge.getRebuildStateAsync(adapterHandle,
                                              resp.toByteArray(),
                                              segmentStartOffset,
                                              new JniCallback(resultHandler, JNI$EcRebuildState.getDefaultInstance()));
    }

    /**
     * Same asynchronous pattern as fetchRebuildState, with ValidateFileSizeResponse as the
     * expected response type; nothing is returned here.
     */
    void validateFileSize(MRCLOWLEVEL$openResponse resp,
                          ResultHandler resultHandler) {
        JniAdapterBridge.validateFileSizeAsync(adapterHandle,
                                               resp.toByteArray(),
                                               new JniCallback(resultHandler, JNI$ValidateFileSizeResponse.getDefaultInstance()));
    }

    /**
     * Queries the native adapter on every call; nothing is cached on the Java side.
     */
    public String getClientUuid() {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);

        return JniAdapterBridge.clientUuid(adapterHandle);
    }

    /**
     * A null name from the native layer is reported as ENOENT; this lookup has no numeric error
     * path, so other native failures surface only as that null.
     */
    @SneakyThrows
    public String getVolumeName(RPC$UserCredentials userCredentials, String volumeUuid) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));

        final String volumeName =
                JniAdapterBridge.getVolumeName(adapterHandle,
                                               retryMode,
                                               userCredentials != null ? userCredentials.toByteArray() : null,
                                               volumeUuid);
        if (volumeName == null) {
            throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "No such volume " + volumeUuid);
        }
        return volumeName;
    }

    /**
     * Same null-to-ENOENT handling as getVolumeName, in the other direction: a name is resolved to
     * a uuid.
     */
    @SneakyThrows
    public String resolveVolumeUuid(RPC$UserCredentials userCredentials, String volumeName) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeName));

        final String volumeUuid =
                JniAdapterBridge.resolveVolumeUuid(adapterHandle,
                                                   retryMode,
                                                   userCredentials != null ? userCredentials.toByteArray() : null,
                                                   volumeName);
        if (volumeUuid == null) {
            throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "No such volume " + volumeName);
        }
        return volumeUuid;
    }

    /**
     * Same null-to-ENOENT handling, but without user credentials; the message uses the volume
     * wording with the tenant name.
     */
    @SneakyThrows
    public String resolveVolumeTenantId(String tenantName) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tenantName));

        final String tenantId =
                JniAdapterBridge.resolveVolumeTenantId(adapterHandle,
                                                       retryMode,
                                                       tenantName);
        if (tenantId == null) {
            throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "No such volume " + tenantName);
        }
        return tenantId;
    }

    /**
     * permissions are forwarded unchanged as an int, and a negative native result becomes
     * DispatcherException naming the directory.
     */
    public void createDirectory(RPC$UserCredentials userCredentials,
                                ByteString dirName,
                                int permissions) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(dirName));

        final int result = JniAdapterBridge.mkdir(adapterHandle,
                                                  retryMode,
                                                  userCredentials != null ? userCredentials.toByteArray() : null,
                                                  dirName.toByteArray(),
                                                  permissions);
        checkResult(result, "Failed to create directory %s", dirName.toStringUtf8());
    }

    public void removeDirectory(RPC$UserCredentials userCredentials, ByteString dirName) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(dirName));

        final int result = JniAdapterBridge.rmdir(adapterHandle,
                                                  retryMode,
                                                  userCredentials != null ? userCredentials.toByteArray() : null,
                                                  dirName.toByteArray());
        checkResult(result, "Failed to remove directory %s", dirName.toStringUtf8());
    }

    /**
     * parentDirId must be positive. parentPath is not checked for emptiness but is serialized, so
     * it must be non-null.
     */
    public void removeDirectoryByParentAndName(RPC$UserCredentials userCredentials, ByteString parentPath, long parentDirId,
                                               ByteString dirName) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(dirName));
        Preconditions.checkArgument(parentDirId > 0);

        final int result =
                JniAdapterBridge.rmdirByParentAndName(adapterHandle,
                                                      retryMode,
                                                      userCredentials != null ? userCredentials.toByteArray() : null,
                                                      parentPath.toByteArray(),
                                                      parentDirId,
                                                      dirName.toByteArray());
        checkResult(result, "Failed to remove directory %d:%s", parentDirId, dirName.toStringUtf8());
    }

    /**
     * Reads one batch of entries into an 8 MiB pooled buffer and parses it as DirectoryEntries.
     * token is forwarded unchanged, and statFilter must be non-null because its three exclude
     * flags are read on every attempt.
     */
    @SneakyThrows
    public MRCLOWLEVEL$DirectoryEntries readDirectory(
            RPC$UserCredentials userCredentials,
            ByteString dirName,
            byte[] token,
            int fileLimit,
            MRCLOWLEVEL$StatFilter statFilter,
            boolean aggregateChanges) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(dirName));

        final ReusableBuffer buffer = BufferPool.allocate(MAX_READDIR_BUFFER_SIZE);
        try {
            int result = 0;
            int maxFiles = fileLimit;
            // Halve the file limit and retry while the call fails with ENOMEM.
            do {
                result = JniAdapterBridge.readdir(adapterHandle,
                                                  retryMode,
                                                  userCredentials != null ? userCredentials.toByteArray() : null,
                                                  dirName.toByteArray(),
                                                  token, maxFiles, READDIR_MAX_BYTES,
                                                  statFilter.getExcludePosixAttrs(),
                                                  statFilter.getExcludeXattrs(),
                                                  statFilter.getExcludeAcl(),
                                                  aggregateChanges,
                                                  buffer.getBuffer());
                // Halving comes after the call, so the first attempt uses the full fileLimit. For
                // fileLimit 1000, the attempts use 1000, 500, 250, 125, 62, 31, 15, 7, 3 and 1;
                // after that maxFiles is 0, and a final ENOMEM reaches checkResult.
                maxFiles /= 2;
            } while (maxFiles > 0 && -result == ENOMEM);

            // result holds the last attempt only. A fileLimit of 1 or less makes exactly one
            // attempt, since 1 / 2 is 0 and a non-positive value stays non-positive.
            checkResult(result, "Failed to readdir %s", dirName.toStringUtf8());
            try {
                return MRCLOWLEVEL$DirectoryEntries.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Only oldName is validated; newName must still be non-null because it is serialized.
     */
    public void rename(RPC$UserCredentials userCredentials,
                       ByteString oldName,
                       ByteString newName) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(oldName));

        final int result = JniAdapterBridge.rename(adapterHandle,
                                                   retryMode,
                                                   userCredentials != null ? userCredentials.toByteArray() : null,
                                                   oldName.toByteArray(),
                                                   newName.toByteArray());
        checkResult(result, "Failed to rename %s to %s",
                    oldName.toStringUtf8(), newName.toStringUtf8());
    }

    /**
     * Both names must be non-empty. oldParentUuid, the parent ids, the item id and version, and
     * both overwrite flags are forwarded without checks here.
     */
    public void conditionalRename(RPC$UserCredentials userCredentials,
                                  String oldParentUuid,
                                  long oldParentId,
                                  ByteString oldName,
                                  long newParentId,
                                  ByteString newName,
                                  boolean isDirectory,
                                  long specificItemId,
                                  long specificItemVersion,
                                  boolean overwrite,
                                  boolean overwriteSkipReplaced) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(oldName));
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(newName));

        final int result =
                JniAdapterBridge.conditionalRename(adapterHandle,
                                                   retryMode,
                                                   userCredentials != null ? userCredentials.toByteArray() : null,
                                                   oldParentUuid,
                                                   oldParentId,
                                                   oldName.toByteArray(),
                                                   newParentId,
                                                   newName.toByteArray(),
                                                   isDirectory,
                                                   specificItemId,
                                                   specificItemVersion,
                                                   overwrite,
                                                   overwriteSkipReplaced);
        checkResult(result, "Failed to rename %d:%s to %d:%s",
                    oldParentId, oldName.toStringUtf8(), newParentId, newName.toStringUtf8());
    }

    /**
     * Only srcName is validated; dstName must be non-null because it is serialized, and an empty
     * one reaches the native layer.
     */
    public void createHardLink(RPC$UserCredentials userCredentials,
                               ByteString srcName,
                               ByteString dstName) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(srcName));

        final int result = JniAdapterBridge.link(adapterHandle,
                                                 retryMode,
                                                 userCredentials != null ? userCredentials.toByteArray() : null,
                                                 srcName.toByteArray(),
                                                 dstName.toByteArray());
        checkResult(result, "Failed to link %s to %s",
                    srcName.toStringUtf8(), dstName.toStringUtf8());
    }

    /**
     * Same validation as createHardLink: srcName must be non-empty, and dstName only non-null.
     */
    public void createSymlink(RPC$UserCredentials userCredentials,
                              ByteString srcName,
                              ByteString dstName) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(srcName));

        final int result = JniAdapterBridge.symlink(adapterHandle,
                                                    retryMode,
                                                    userCredentials != null ? userCredentials.toByteArray() : null,
                                                    srcName.toByteArray(),
                                                    dstName.toByteArray());
        checkResult(result, "Failed to symlink %s to %s",
                    srcName.toStringUtf8(), dstName.toStringUtf8());
    }

    /**
     * A negative native result raises DispatcherException naming the unlinked path.
     */
    public void unlinkFile(RPC$UserCredentials userCredentials, ByteString name) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(name));

        final int result = JniAdapterBridge.unlink(adapterHandle,
                                                   retryMode,
                                                   userCredentials != null ? userCredentials.toByteArray() : null,
                                                   name.toByteArray());
        checkResult(result, "Failed to unlink %s", name.toStringUtf8());
    }

    /**
     * Uses the same native entry point as conditionalUnlinkChecked, with item id 0, version 0 and
     * deleteAttrOnly false. It additionally requires a non-empty volume uuid and a positive parent
     * id.
     */
    public void conditionalUnlink(
            RPC$UserCredentials userCredentials, String volumeUuid, long parentDirId, ByteString name) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(parentDirId > 0);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(name));

        final int result =
                JniAdapterBridge.conditionalUnlink(
                        adapterHandle,
                        retryMode,
                        userCredentials != null ? userCredentials.toByteArray() : null,
                        volumeUuid,
                        parentDirId,
                        name.toByteArray(),
                        0,
                        0,
                        false);
        checkResult(result, "Failed to unlink %d:%s", parentDirId, name.toStringUtf8());
    }

    /**
     * Forwards specificItemId, specificItemVersion and deleteAttrOnly as given; unlike
     * conditionalUnlink, it validates only the name.
     */
    public void conditionalUnlinkChecked(
            RPC$UserCredentials userCredentials,
            String volumeUuid,
            long dirId,
            ByteString name,
            long specificItemId,
            long specificItemVersion,
            boolean deleteAttrOnly){
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(name));

        final int result =
                JniAdapterBridge.conditionalUnlink(
                        adapterHandle,
                        retryMode,
                        userCredentials != null ? userCredentials.toByteArray() : null,
                        volumeUuid,
                        dirId,
                        name.toByteArray(),
                        specificItemId,
                        specificItemVersion,
                        deleteAttrOnly);
        checkResult(result, "Failed to unlink %d:%s", dirId, name.toStringUtf8());
    }

    /**
     * Sends the serialized storage descriptor; the error message prints the descriptor's text form
     * together with the volume uuid.
     */
    public void deleteFileData(String volumeUuid,
                               FILEDATAMODEL$FileStorageDescriptor fsd) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        final int result = JniAdapterBridge.deleteFileData(adapterHandle,
                                                           retryMode,
                                                           volumeUuid,
                                                           fsd.toByteArray());
        checkResult(result, "Failed to deleteFileData, for data: %s, volume: %s", fsd, volumeUuid);
    }

    /**
     * Reads in two steps: a call with a null buffer returns the value size, then a buffer of
     * exactly that size is allocated and filled. On success the buffer is not freed, so it stays
     * with the caller. A missing or zero-length attribute returns null, and other failures throw
     * through checkResult.
     */
    public ReusableBuffer getXattr(RPC$UserCredentials userCredentials,
                                   ByteString path,
                                   String name) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(path));


        ReusableBuffer buffer;
        int result = 0;
        for (int i = 0; i < XATTR_MAX_ATTEMPTS; ++i) {
            final int resultSize =
                    JniAdapterBridge.getXattr(adapterHandle,
                                              retryMode,
                                              userCredentials != null ? userCredentials.toByteArray() : null,
                                              path.toByteArray(),
                                              name,
                                              null);

            // A zero size returns null, the same as a missing attribute, so callers cannot tell an
            // empty value from an absent one. ENODATA from this probe also returns null; any other
            // negative size skips the allocation and is raised by checkResult below.
            if (resultSize <= 0) {
                if(resultSize == 0 || resultSize == -ENODATA) {
                    return null; //return zero length attributes as null
                } else {    
                    result = resultSize;
                    break;
                }
            }

            // Example: the probe reports 120, so a 120-byte buffer is allocated. If the second
            // call returns -ERANGE, the buffer is freed and the next round probes again, for at
            // most XATTR_MAX_ATTEMPTS rounds.
            buffer = BufferPool.allocate(resultSize);
            result =
                    JniAdapterBridge.getXattr(adapterHandle,
                                              retryMode,
                                              userCredentials != null ? userCredentials.toByteArray() : null,
                                              path.toByteArray(),
                                              name,
                                              buffer.getBuffer());
            if (result >= 0) {
                return buffer;
            }
            // Freed before the errno checks, so none of the failing paths keeps a pooled buffer.
            BufferPool.free(buffer);

            // An ENODATA from the second call returns null, as it does from the probe call.
            if(result == -ENODATA) {
                return null;
            }

            // Retry on ERANGE, up to XATTR_MAX_ATTEMPTS times.
            if (result != -ERANGE) {
                break;
            }
        }

        // Reached when the loop breaks on an error other than ERANGE, or after three ERANGE
        // rounds; in the second case the last result, -ERANGE, is raised.
        checkResult(result, "Failed to get extended attribute for %s:%s", path.toStringUtf8(), name);
        return null;
    }

    /**
     * All key-value entries go into one SetXattrRequest and one native call; an empty list still
     * makes the call with an empty request.
     */
    public void setXattrs(
            RPC$UserCredentials userCredentials,
            ByteString path,
            List keyValues) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(path));

        final JNI$SetXattrRequest xattrRequest =
                JNI$SetXattrRequest.newBuilder().addAllKeyValue(keyValues).build();

        final int result = JniAdapterBridge.setXattr(adapterHandle,
                                                     retryMode,
                                                     userCredentials != null ? userCredentials.toByteArray() : null,
                                                     path.toByteArray(),
                                                     xattrRequest.toByteArray());
        checkResult(result, "Failed to set extended attribute for %s", path.toStringUtf8());
    }

    /**
     * Sends the path and the three statFilter exclude flags. The Stat is parsed from a 64 KiB
     * pooled buffer that is freed in finally; parse failures become EIO.
     */
    @SneakyThrows
    public MRCLOWLEVEL$Stat getAttr(
            RPC$UserCredentials userCredentials, ByteString path, MRCLOWLEVEL$StatFilter statFilter) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(path));

        final ReusableBuffer buffer = BufferPool.allocate(DEFAULT_BUFFER_SIZE);
        try {
            final int result =
                    JniAdapterBridge.getAttr(adapterHandle,
                                             retryMode,
                                             userCredentials != null ? userCredentials.toByteArray() : null,
                                             path.toByteArray(),
                                             statFilter.getExcludePosixAttrs(),
                                             statFilter.getExcludeXattrs(),
                                             statFilter.getExcludeAcl(),
                                             buffer.getBuffer());
            checkResult(result, "Failed to retrieve stat of %s", path.toStringUtf8());
            try {
                return MRCLOWLEVEL$Stat.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * volumeUuid and id are not validated here; they appear in the error message as uuid:id.
     */
    @SneakyThrows
    public MRCLOWLEVEL$Stat getAttrById(
            RPC$UserCredentials userCredentials, String volumeUuid, long id) {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);

        final ReusableBuffer buffer = BufferPool.allocate(DEFAULT_BUFFER_SIZE);
        try {
            final int result = JniAdapterBridge.getAttrById(adapterHandle,
                                                            retryMode,
                                                            userCredentials != null ? userCredentials.toByteArray() : null,
                                                            volumeUuid,
                                                            id,
                                                            buffer.getBuffer());
            checkResult(result, "Failed to retrieve stat of %s:%d", volumeUuid, id);
            try {
                return MRCLOWLEVEL$Stat.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Needs a non-empty path and at least one of owner or group non-empty. For example, owner null
     * with group staff passes, while both empty throws IllegalArgumentException; the empty or null
     * value is forwarded as given.
     */
    public void chown(RPC$UserCredentials userCredentials,
                      ByteString path,
                      String owner,
                      String group) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(path));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(owner)||!Strings.isNullOrEmpty(group));

        final int result = JniAdapterBridge.chown(adapterHandle,
                                                  retryMode,
                                                  userCredentials != null ? userCredentials.toByteArray() : null,
                                                  path.toByteArray(),
                                                  owner,
                                                  group);
        checkResult(result, "Failed to chown %s", path.toStringUtf8());
    }

    /**
     * acl must be non-null, since it is serialized to bytes before the native call.
     */
    public void setAcl(RPC$UserCredentials userCredentials,
                       ByteString name,
                       GlobalTypes$AccessControlList acl) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(name));

        final int result = JniAdapterBridge.setAcl(adapterHandle,
                                                   retryMode,
                                                   userCredentials != null ? userCredentials.toByteArray() : null,
                                                   name.toByteArray(),
                                                   acl.toByteArray());
        checkResult(result, "Failed to setAcl %s", name.toStringUtf8());
    }

    /**
     * Same buffer-and-parse pattern as getAttr, with a 64 KiB pooled buffer freed in finally, but
     * it returns an AccessControlList.
     */
    @SneakyThrows
    public GlobalTypes$AccessControlList getAcl(RPC$UserCredentials userCredentials,
                                                ByteString name) throws DispatcherException {
        Preconditions.checkState(adapterHandle != 0);
        Preconditions.checkState(!closed);
        Preconditions.checkArgument(!ByteStringUtil.isNullOrEmpty(name));

        final ReusableBuffer buffer = BufferPool.allocate(DEFAULT_BUFFER_SIZE);
        try {
            final int result = JniAdapterBridge.getAcl(adapterHandle,
                                                       retryMode,
                                                       userCredentials != null ? userCredentials.toByteArray() : null,
                                                       name.toByteArray(),
                                                       buffer.getBuffer());
            checkResult(result, "Failed to getAcl %s", name.toStringUtf8());
            try {
                return GlobalTypes$AccessControlList.parseFrom(new ByteBufferInputStream(buffer.getBuffer()));
            } catch (IOException exc) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO, exc.getMessage());
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Negates a negative result and looks it up; for example, -61 gives forNumber(61), while zero
     * and positive results give null. Protobuf's forNumber returns null for a number with no
     * constant, in which case checkResult throws nothing.
     */
    private static RPC$POSIXErrno errnoFromResult(long result) {
        if (result < 0) {
            return RPC$POSIXErrno.forNumber((int) -result);
        }
        return null;
    }
}
