/*
 * Copies a byte range of a file from a source system to a target system as a runnable task whose
 * status other threads can poll and cancel. run moves the status from QUEUED to RUNNING and opens
 * the clients and the source file through openSource. copyFile then opens the target, streams the
 * data block by block in copyData, closes both files and, when asked, reopens the target to
 * compare an MD5 of what is read back with the source's. Status changes go through setStatus,
 * which only replaces an active status, so the first failure, not-found or cancel result sticks
 * and each loop stops at its next isActive check. closeHandles runs last on every path and
 * releases whatever files and clients are still held.
 */
package com.peldavik.data.copyworker;

import com.peldavik.bridge.NativeMD5;
import com.peldavik.constants.LongConstant;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyResult;
import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;
import com.peldavik.proto.COPYWORKER$CopyResult$Builder;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.util.BinaryCodec;

import java.util.Arrays;

public class CopyTask implements Runnable {
	/**
	 * A length equal to this (-1) makes copyData and verifyChecksum read whole blocks until a read
	 * returns fewer bytes than the buffer size, instead of stopping after length bytes.
	 */
	static long unknownLength = -1;
	/**
	 * Shared states. notFoundStatus and cancelledStatus carry the text that toResult reports as
	 * the failure reason; the other two carry none.
	 */
	private final static CopyState queuedStatus;
	private final static CopyState runningStatus;
	private final static CopyState notFoundStatus;
	private final static CopyState cancelledStatus;
	/**
	 * Block size in bytes for each read. The default 8388608 is 8 MiB, and the value must stay
	 * below Integer.MAX_VALUE because it is cast to int for the buffer and for the read length.
	 */
	private static final LongConstant copyBufferSize;
	
	static {
		queuedStatus = new CopyState(COPYWORKER$CopyResult$CopyStatusType.QUEUED, null);
		runningStatus = new CopyState(COPYWORKER$CopyResult$CopyStatusType.RUNNING, null);
		notFoundStatus = new CopyState(COPYWORKER$CopyResult$CopyStatusType.FINISHED_ENOENT, "File not found on target or source");
		cancelledStatus = new CopyState(COPYWORKER$CopyResult$CopyStatusType.CANCELLED, "CopyworkerTask cancelled");
		copyBufferSize = new LongConstant("copyworker.bufferSize", 8388608L);
	}
	
	private static final Counter2 readLogicalBytes;
	private static final Counter2 writeLogicalBytes;
	private static final Counter2 copiedLogicalBytes;
	private static final Counter2 copiedFiles;
	/**
	 * Raised in run only after the task has moved to RUNNING, and lowered in its finally block, so
	 * tasks cancelled while still queued are never counted.
	 */
	private static final Gauge runningCopyTasks;
	public static final Counter2 openClientErrors;
	private static final Counter2 openFileErrors;
	private static final Counter2 copyDataErrors;
	private static final Counter2 closeFileErrors;
	private static final Counter2 checksumMismatchErrors;
	
	static {
		readLogicalBytes = new Counter2("/copyworker/read_logical_bytes", Metrics$MetricDescription$Unit.BYTES, "Counter for number of read logical bytes");
		writeLogicalBytes = new Counter2("/copyworker/write_logical_bytes", Metrics$MetricDescription$Unit.BYTES, "Counter for number of written logical bytes");
		copiedLogicalBytes = new Counter2("/copyworker/copied_logical_bytes", Metrics$MetricDescription$Unit.BYTES, "Counter for number of copied logical bytes");
		copiedFiles = new Counter2("/copyworker/copied_files", Metrics$MetricDescription$Unit.NO_UNIT, "Counter for number of finished file copies. Includes benign ENOENT errors.");
		runningCopyTasks = new Gauge("/copyworker/running_copytasks", Metrics$MetricDescription$Unit.NO_UNIT, "Number of currently active copytasks, both short and long.");
		openClientErrors = new Counter2("/copyworker/open_client_errors", Metrics$MetricDescription$Unit.NO_UNIT, "Number of errors opening a client to source or target system");
		openFileErrors = new Counter2("/copyworker/open_file_errors", Metrics$MetricDescription$Unit.NO_UNIT, "Number of errors opening a file on source or target system");
		copyDataErrors = new Counter2("/copyworker/copy_data_errors", Metrics$MetricDescription$Unit.NO_UNIT, "Number of errors copying data from source to target system");
		closeFileErrors = new Counter2("/copyworker/close_file_errors", Metrics$MetricDescription$Unit.NO_UNIT, "Number of errors closing a file on source or target system");
		checksumMismatchErrors = new Counter2("/copyworker/checksum_mismatch_errors", Metrics$MetricDescription$Unit.NO_UNIT, "Number of mismatches when comparing the checksum of file on source and target system");
	}
	
	final String taskId;
	
	final COPYWORKER$CopyLocation sourceLocation;
	final COPYWORKER$CopyLocation targetLocation;
	
	final ClientProvider clientProvider;
	
	/**
	 * The copy covers the source bytes from sourceOffset onward, and data is written at the same
	 * offsets in the target file.
	 */
	final long sourceOffset;
	final long length;
	final boolean verifyChecksum;
	
	/**
	 * Guarded by this object's lock; after construction only setStatus writes it.
	 */
	private CopyState status;
	/**
	 * Volatile so that getBytesCopied can read progress from another thread without the lock;
	 * after construction only copyData writes it.
	 */
	private volatile long bytesCopied;
	private ReferencedClient sourceClient;
	private ReferencedClient targetClient;
	private JNI$OpenResponse sourceFile;
	private JNI$OpenResponse targetFile;
	/**
	 * Set by closeHandles and again at the end of run; it stays 0 for a task that never ran.
	 */
	long finishedTimeMillis;
	/**
	 * MD5 of the bytes read from the source. copyData sets it only when verifyChecksum is true and
	 * the copy completed without error or cancel, and verifyChecksum compares against it.
	 */
	byte[] sourceChecksum;
	
	/**
	 * @param taskId an arbitrary string giving a string identifier for this
	 *            task.
	 */
	public CopyTask(String taskId, COPYWORKER$CopyLocation sourceLocation, COPYWORKER$CopyLocation targetLocation, ClientProvider clientProvider, long sourceOffset, long length, boolean verifyChecksum) {
		super();
		this.taskId = taskId;
		this.sourceLocation = sourceLocation;
		this.targetLocation = targetLocation;
		this.clientProvider = clientProvider;
		this.sourceOffset = sourceOffset;
		this.length = length;
		this.verifyChecksum = verifyChecksum;
		
		status = queuedStatus;
		bytesCopied = 0;
	}
	
	/** Return the current status of this CopyworkerTask.*/
	public synchronized COPYWORKER$CopyResult$CopyStatusType getStatus() { return status.status; }
	
	/** True while the task has not started, i.e. it still is to be run. */
	public synchronized boolean isNewCopy() { return status.status == COPYWORKER$CopyResult$CopyStatusType.QUEUED; }

	/** Return nr of bytes copied so far (holes included). */
	public long getBytesCopied() { return bytesCopied; }
	
	@Override
    public void run() {
		// If the status is no longer QUEUED, for example after cancel, no copy work is done and
		// closeHandles runs at once.
		if (!compareAndSetStatus(COPYWORKER$CopyResult$CopyStatusType.QUEUED, runningStatus)) {
			closeHandles();
			return;
        }
		try {
			runningCopyTasks.increment();
			
			// openSource returns false after it has stored a final status or seen a cancel, so
			// copyFile only runs with both clients and the source file open.
			if (openSource()) {
				copyFile();
			}
		} catch (DispatcherException e) {
			// Errors thrown by copyFile, such as a failed open or close, end the task as
			// FAILED_RETRY with their message, unless a status that is no longer active was stored
			// first.
			logError(e.getMessage());
			setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, e.getMessage()));
		} finally {
			// Runs on success, failure and cancel alike. copyFile nulls each file field it closed,
			// so closeHandles only closes what is still open.
			closeHandles();
			finishedTimeMillis = System.currentTimeMillis();
			runningCopyTasks.decrement();
       	}
    }
	
	/**
	 * Opens the target with the source size, copies, closes both files, optionally verifies, and
	 * only then marks FINISHED_COPIED. Each isActive check lets a cancel, or a failure stored by
	 * copyData or verifyChecksum, end it early without reaching FINISHED_COPIED.
	 */
	private void copyFile() throws DispatcherException {
		assert sourceClient != null;
		assert targetClient != null;
		assert sourceFile != null;
		assert targetFile == null;
		
		try {
			targetFile = targetClient.open(targetLocation.getLocationPeldavik().getUserCredentials(),
					volumeOf(targetLocation), fileIdOf(targetLocation), true, sourceFile.getFileSize());
		} catch (DispatcherException e) {
			// A missing target ends the task as FINISHED_ENOENT and still counts as a copied file.
			// Any other error is rethrown to run, which turns it into FAILED_RETRY.
			if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
				copiedFiles.increment();
				setStatus(notFoundStatus);
				return;
			} else {
				openFileErrors.add(1);
				throw new DispatcherException(e.getPosixError(), "Failed to open target file: " + targetLocation + " " + e);
			}
		}
		
		copyData();
		if (!isActive()) {
			return;
		}
		
		// The source is closed before the target. The field is nulled in finally so that
		// closeHandles never closes the same handle again, even if this close failed.
		try {
			sourceClient.close(sourceLocation.getLocationPeldavik().getUserCredentials(), sourceFile.getFileHandle());
        } catch (DispatcherException e) {
        	closeFileErrors.add(1);
        	throw new DispatcherException(e.getPosixError(), "Copyworker failed to close source file handle " + sourceFile.getFileHandle() + ": " + e);
        } finally {
        	sourceFile = null;
        }
		
		try {
			targetClient.close(targetLocation.getLocationPeldavik().getUserCredentials(), targetFile.getFileHandle());
        } catch (DispatcherException e) {
        	closeFileErrors.add(1);
        	throw new DispatcherException(e.getPosixError(), "Copyworker failed to close target file handle " + targetFile.getFileHandle() + ": " + e);
        } finally {
        	targetFile = null;
        }
		
		if (!isActive()) {
			return;
		}
		// The target is reopened with the same trailing arguments as the source open (false, 0L),
		// so that verifyChecksum reads back what the target stored.
		if (verifyChecksum) {
			try {
				targetFile = targetClient.open(targetLocation.getLocationPeldavik().getUserCredentials(),
						volumeOf(targetLocation), fileIdOf(targetLocation), false, 0L);
			} catch (DispatcherException e) {
				if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
					copiedFiles.increment();
					setStatus(notFoundStatus);
					return;
				} else {
					openFileErrors.add(1);
					throw new DispatcherException(e.getPosixError(), "Failed to open target file: " + targetLocation + " " + e);
				}
			}

			// verifyChecksum stores FAILED_RETRY on a read error or a checksum mismatch. The
			// target is still closed afterwards, and the check below then stops before
			// FINISHED_COPIED.
			verifyChecksum();

			try {
				targetClient.close(targetLocation.getLocationPeldavik().getUserCredentials(), targetFile.getFileHandle());
			} catch (DispatcherException e) {
				closeFileErrors.add(1);
				throw new DispatcherException(e.getPosixError(), "Copyworker failed to close target file handle " + targetFile.getFileHandle() + ": " + e);
			} finally {
				targetFile = null;
			}
		}

		if (!isActive()) {
			return;
		}
		// FINISHED_COPIED counts as active, so setStatus would still accept a later status over
		// it.
		setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FINISHED_COPIED, null));
		copiedFiles.increment();
	}
	
	/**
	 * Gives the registry list of a peldavik location as its toString text, or null for a location
	 * without one.
	 */
	public static String registryOf(COPYWORKER$CopyLocation location) {
		if (location.hasLocationPeldavik()) {
			return location.getLocationPeldavik().getRegistryList().toString();
		} else {
			return null;
		}
	}
	
	public static String fileIdOf(COPYWORKER$CopyLocation location) {
		if (location.hasLocationPeldavik()) {
			return Long.toString(location.getLocationPeldavik().getFileId());
		} else {
			return null;
		}
	}
	
    public static String volumeOf(COPYWORKER$CopyLocation location) {
        if (location.hasLocationPeldavik()) {
            return location.getLocationPeldavik().getVolume();
        } else {
            return null;
        }
	}
	
	/**
	 * Built under the lock so that the status type and its reason come from the same state.
	 * bytesCopied is the progress at that moment, including zero blocks that were not written.
	 */
	public synchronized COPYWORKER$CopyResult toResult() {
		COPYWORKER$CopyResult$Builder builder = COPYWORKER$CopyResult.newBuilder()
				.setCopyStatus(status.status)
				.setBytesCopied(bytesCopied);
		if (status.id != null) {
			builder.setFailureReason(status.id);
		}
		return builder.build();
	}
	
	/**
	 * Takes effect only while the task is active. The running thread notices it at its next
	 * isActive check, between blocks or between steps, and stops without finishing.
	 */
	public void cancel() {
		setStatus(cancelledStatus);
	}
	
	/**
	 * Opens both clients and the source file. Returns true only if all of them opened and the task
	 * is still active; otherwise a failure, not-found or cancel status is in place.
	 */
	boolean openSource() {
		assert sourceFile == null;
		
		openConnections();
		if (!isActive()) {
			return false;
		}
		
		try {
			sourceFile = sourceClient.open(sourceLocation.getLocationPeldavik().getUserCredentials(),
					volumeOf(sourceLocation), fileIdOf(sourceLocation), false, 0L);
		} catch (DispatcherException e) {
			if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
				copiedFiles.increment();
				setStatus(notFoundStatus);
			} else {
				openFileErrors.add(1);
				String message = "Failed to open source file: " + sourceLocation + " " + e;
				logError(message);
				setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
			}
		}
		if (!isActive()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both clients are opened or neither is kept. If the target fails after the source succeeded,
	 * the source client is released here, and targetClient stays null because its assignment never
	 * happened.
	 */
	private void openConnections() {
		assert sourceClient == null;
		assert targetClient == null;
		
		try {
			sourceClient = clientProvider.openClient(sourceLocation);
			targetClient = clientProvider.openClient(targetLocation);
		} catch (DispatcherException e) {
			// The source client is non-null here only when the target client failed to open.
			if (sourceClient != null) {
				sourceClient.release();
				sourceClient = null;
			}
			openClientErrors.add(1);
			String message = "Failed to open connections: " + e;
			logError(message);
			setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
		}
	}
	
	/**
	 * Reads from the source at sourceOffset+bytesCopied and writes to the target at the same
	 * offset, one buffer per step. bytesCopied also counts all-zero blocks that were not written.
	 */
	private void copyData() {
		assert sourceClient != null;
		assert sourceFile != null;
		assert sourceFile.getFileSize() >= 0L : "Source file was never opened or had negative size";
		
		assert targetClient != null;
		assert targetFile != null;
		
		assert copyBufferSize.get() < Integer.MAX_VALUE;
		ReusableBuffer buffer = BufferPool.allocate((int)copyBufferSize.get());
		// Records whether the last non-empty block read was all zeros, so the step after the loops
		// can make the target reach the full size.
		boolean lastResponseWasZeros = false;
		NativeMD5 md5 = null;
		if (verifyChecksum) {
			md5 = new NativeMD5();
		}
		try {
			// With unknown length the loop ends after a short read. For example, with the 8 MiB
			// buffer a 20 MiB source gives reads of 8, 8 and 4 MiB, and an exact 16 MiB source
			// needs a third, empty read.
			if (length == unknownLength) {
				int bytesReturned = 0;
				do {
					buffer.clear();
					sourceClient.read(sourceFile.getFileHandle(), buffer, sourceOffset + bytesCopied, (int)copyBufferSize.get());
					bytesReturned = buffer.limit();
					assert bytesReturned >= 0 && bytesReturned <= copyBufferSize.get();
					readLogicalBytes.add(bytesReturned);
					if (verifyChecksum) {
						md5.updateMd5(buffer.getBuffer().asReadOnlyBuffer());
					}
					// An all-zero block is not written. The check on bytesReturned keeps an empty
					// final read from issuing an empty write.
					if (!buffer.isZero()) {
						if (bytesReturned != 0) {
							targetClient.write(targetFile.getFileHandle(), sourceOffset + bytesCopied, buffer);
							writeLogicalBytes.add(bytesReturned);
						}
						lastResponseWasZeros = false;
					} else if (bytesReturned != 0) {
						lastResponseWasZeros = true;
					}
					bytesCopied += bytesReturned;
					copiedLogicalBytes.add(bytesReturned);
					// Check for cancellation
					if (!isActive()) {
						return;
					}
				} while (bytesReturned == (int)copyBufferSize.get());
			} else {
				// With a known length each read asks for at most the bytes still missing, for
				// example length 10 MiB gives reads of 8 and then 2 MiB. An empty read means the
				// source ended early and stops the loop.
				while (bytesCopied < length) {
					buffer.clear();
					long readLength = Math.min(length - bytesCopied, copyBufferSize.get());
					assert readLength  < Integer.MAX_VALUE;
					sourceClient.read(sourceFile.getFileHandle(), buffer, sourceOffset + bytesCopied, (int)readLength);
					int bytesReturned = buffer.limit();
					if (bytesReturned == 0) {
						break;
					}
					assert bytesReturned >= 0 && bytesReturned <= copyBufferSize.get();
					readLogicalBytes.add(bytesReturned);
					if (verifyChecksum) {
						md5.updateMd5(buffer.getBuffer().asReadOnlyBuffer());
					}
					if (!buffer.isZero()) {
						targetClient.write(targetFile.getFileHandle(), sourceOffset + bytesCopied, buffer);
						writeLogicalBytes.add(bytesReturned);
						lastResponseWasZeros = false;
					} else {
						lastResponseWasZeros = true;
					}
					bytesCopied += bytesReturned;
					copiedLogicalBytes.add(bytesReturned);
					// Check for cancellation
					if (!isActive()) {
						return;
					}
				}
			}

			// A trailing all-zero block was skipped; write its last byte so the target gets the full size.
			if (lastResponseWasZeros && (bytesCopied > 0)) {
				// Example: with sourceOffset 0 and 12 copied bytes that end in zeros, one zero
				// byte is written at offset 11, the last byte of the range.
				buffer.clear();
				buffer.limit(1);
				buffer.put((byte)0);
				buffer.position(0);
				targetClient.write(targetFile.getFileHandle(), sourceOffset + bytesCopied - 1L, buffer);
				writeLogicalBytes.add(1);
			}
		} catch (DispatcherException e) {
			// A read or write error stores FAILED_RETRY and returns before sourceChecksum is set;
			// the buffer still goes back to the pool in finally.
			copyDataErrors.add(1);
			String message = "Failed to copy data: " + e;
			logError(message);
			setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
			return;
		} finally {
        	BufferPool.free(buffer);
        }
		if (verifyChecksum) {
			sourceChecksum = md5.compute();
		}
	}
	
	/**
	 * Reads the target over the same offsets that copyData covered and compares its MD5 with
	 * sourceChecksum. It runs after the source has been closed, so sourceFile is null.
	 */
	private void verifyChecksum() {
		assert sourceFile == null;
		assert targetClient != null;
		assert targetFile != null;
		assert targetFile.getFileSize() >= 0L : "Target file was never opened or had negative size";
		
		NativeMD5 md5 = new NativeMD5();
		
		ReusableBuffer buffer = BufferPool.allocate((int)copyBufferSize.get());
		long bytesRead = 0;		
		try {
			if (length == unknownLength) {
				int bytesReturned= 0;
				do {
					buffer.clear();
					targetClient.read(targetFile.getFileHandle(), buffer, sourceOffset + bytesRead, (int)copyBufferSize.get());
					bytesReturned = buffer.limit();
					assert bytesReturned >= 0 && bytesReturned <= copyBufferSize.get();
					readLogicalBytes.add(bytesReturned);
					md5.updateMd5(buffer.getBuffer().asReadOnlyBuffer());
					bytesRead += bytesReturned;
					// Check for cancellation
					if (!isActive()) {
						return;
					}
				} while (bytesReturned == (int)copyBufferSize.get());
			} else {
				while (bytesRead < length) {
					buffer.clear();
					long readLength = Math.min(length - bytesRead, copyBufferSize.get());
					assert readLength  < Integer.MAX_VALUE;
					targetClient.read(targetFile.getFileHandle(), buffer, sourceOffset + bytesRead, (int)readLength);
					int bytesReturned = buffer.limit();
					if (bytesReturned == 0) {
						break;
					}
					assert bytesReturned >= 0 && bytesReturned <= copyBufferSize.get();
					readLogicalBytes.add(bytesReturned);
					md5.updateMd5(buffer.getBuffer().asReadOnlyBuffer());
					bytesRead += bytesReturned;
					// Check for cancellation
					if (!isActive()) {
						return;
					}
				}
			}
		} catch (DispatcherException e) {
			copyDataErrors.add(1);
			String message = "Failed to read data for checksum verification: " + e;
			logError(message);
			setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
			return;
		} finally {
			BufferPool.free(buffer);
		}

		// On a cancel or read error the method has already returned above, so the comparison only
		// happens after the whole range was read.
		byte[] targetChecksum = md5.compute();
		if (!Arrays.equals(sourceChecksum, targetChecksum)) {
			checksumMismatchErrors.increment();
			// Both digests go into the failure reason as lowercase hex, so toResult reports which
			// values differed.
			String message = "Checksum mismatch (" + BinaryCodec.toHex(sourceChecksum).toLowerCase() + " != " + BinaryCodec.toHex(targetChecksum).toLowerCase() + ")";
			logError(message);
			setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
		}
	}
	
	/**
	 * Logs at debug level with the volume and file id of both locations. It does not change
	 * status; callers store that themselves.
	 */
	private void logError(String error) {
		Logging.logMessage(Logging.LEVEL_DEBUG,
				this,
				"Copyworker (from %s:%s to %s:%s) error: %s",
				volumeOf(sourceLocation),
				fileIdOf(sourceLocation),
				volumeOf(targetLocation),
				fileIdOf(targetLocation),
				error);
	}
	
	/**
	 * Closes open files before releasing the clients, because each close goes through its client.
	 * A close error is logged and stored as FAILED_RETRY, which only takes effect if the task is
	 * still active.
	 */
	private void closeHandles() {
		if (sourceFile != null) {
			try {
				sourceClient.close(sourceLocation.getLocationPeldavik().getUserCredentials(), sourceFile.getFileHandle());
			} catch (DispatcherException e) {
				closeFileErrors.add(1);
				String message = "Copyworker failed to close source file handle " + sourceFile.getFileHandle() + ": " + e;
				logError(message);
				setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
			} finally {
				sourceFile = null;
			}
		}
		if (targetFile != null) {
			try {
				targetClient.close(targetLocation.getLocationPeldavik().getUserCredentials(), targetFile.getFileHandle());
			} catch (DispatcherException e) {
				closeFileErrors.add(1);
				String message = "Copyworker failed to close target file handle " + targetFile.getFileHandle() + ": " + e;
				logError(message);
				setStatus(new CopyState(COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY, message));
			} finally {
				targetFile = null;
			}
		}
		if (sourceClient != null) {
			sourceClient.release();
			sourceClient = null;
		}
		if (targetClient != null) {
			targetClient.release();
			targetClient = null;
		}
		finishedTimeMillis = System.currentTimeMillis();
	}
	
	/**
	 * Synchronized, and isActive takes the same lock, so the check and the write happen together.
	 * A status that is no longer active is never replaced.
	 */
	private synchronized void setStatus(CopyState status) {
		if (isActive()) {
			this.status = status;
		}
	}
	
	/** Check if the task is still active.
	 * Returns true if the task is either queued, running, or finished copied.
	 * In every other case, returns false. */
	public synchronized boolean isActive() {
		return (status.status == COPYWORKER$CopyResult$CopyStatusType.QUEUED) || (status.status == COPYWORKER$CopyResult$CopyStatusType.RUNNING) || (status.status == COPYWORKER$CopyResult$CopyStatusType.FINISHED_COPIED);
	}
	
	/**
	 * Holds the lock across the compare and setStatus, so a cancel from another thread cannot come
	 * in between. QUEUED is active, so setStatus always applies here.
	 */
	private synchronized boolean compareAndSetStatus(COPYWORKER$CopyResult$CopyStatusType expect, CopyState set) {
		if (status.status == expect) {
			setStatus(set);
			return true;
		} else {
			return false;
		}
	}
}
