/*
 * Manages one task's temporary directory under the root entry, file id 1. The name is fixed in the
 * constructor from the task id. createIfNecessary asks CopyWorkerApi to create it, and the id is
 * then recorded with setFileId. deleteTmpDirRecursive removes it, and wrapListener ties that
 * removal to the task's end. The file id starts at -1 and must be set before getFileId is read.
 * The static helpers recognise names and paths that begin with the prefix.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * One temporary directory per task, created under the root. Its name is the prefix plus the task
 * ID, so task 42 gives ".tmp-peldavik-task-42".
 */
public class TmpDirectory {
	public static final StringConstant TMP_DIRECTORY_PREFIX =
			new StringConstant("maintenance.copy.tmpDirectoryPrefix", ".tmp-peldavik-task-");

	public static boolean isTmpDirName(ByteString name) {
		// Compares a bare entry name, with no leading separator, against the prefix bytes.
		return name.startsWith(TMP_PREFIX_BYTES);
	}

	/**
	 * Checks whether the given name starts with the tmp-dir prefix.
	 * It is not necessarily a tmp-dir.
	 */
	public static boolean isTmpDirPath(ByteString path) {
		// Callers must pass an absolute path. Only the start is compared, so a path to an entry
		// inside such a directory also matches.
		assert path.startsWith(FilePath.PATH_SEPARATOR);
		return path.startsWith(TMP_FULL_PREFIX_BYTES);
	}

	/**
	 * Must stay declared before TMP_FULL_PREFIX_BYTES, because static fields initialise in order
	 * and that field concatenates this one.
	 */
	private static final ByteString TMP_PREFIX_BYTES =
			ByteString.copyFromUtf8(TMP_DIRECTORY_PREFIX.get());

	private static final ByteString TMP_FULL_PREFIX_BYTES =
			FilePath.PATH_SEPARATOR.concat(TMP_PREFIX_BYTES);

	/**
	 * 0700 is an octal literal: read, write and execute for the owner only.
	 */
	static final IntegerConstant TMP_DIRECTORY_MODE = new IntegerConstant(
			"maintenance.copy.tmpDirectoryMode", 0700);

	/**
	 * Parent id for the temporary directory. It is also the lower bound that every valid id in
	 * this class must exceed.
	 */
	static final long ROOT_FILE_ID = 1;


  final RPC$UserCredentials credentials;
  final ByteString tmpDirName;
  final CopyWorkerApi client;
  private long fileId;

  public TmpDirectory(TaskContext taskContext,
		  RPC$UserCredentials credentials, CopyWorkerApi client) {
	  this.credentials = credentials;
    this.tmpDirName = ByteString.copyFromUtf8(TMP_DIRECTORY_PREFIX.get() +
				taskContext.getTaskDescriptor().getTaskId());

    this.client = client;
    // A value of -1 means no directory id has been recorded yet. With assertions off, getFileId
    // returns it unchanged.
    this.fileId = -1;
  }

  public String getTmpDirName() {
    return tmpDirName.toStringUtf8();
  }

  public long getFileId() {
    assert (fileId > ROOT_FILE_ID) : "Missing call to createIfNecessary.";
    return fileId;
  }

  public void setFileId(long fileId) {
    assert fileId > ROOT_FILE_ID: "Invalid fileId: " + fileId;
    this.fileId = fileId;
  }

  public void createIfNecessary(ResultHandler callback) {
    // The directory is always created directly under the root. The result goes to TmpDirCreation,
    // which receives this object and the caller's callback.
    client.createDirectory(ROOT_FILE_ID, tmpDirName,
			new TmpDirCreation(this, callback));
  }

  static boolean isNotFoundError(RPC$RPCHeader$ErrorResponse error) {
    // True for ENTITY_NOT_FOUND, or for an ERRNO error whose errno is ENOENT. An ERRNO error with
    // any other errno gives false.
    return error.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND ||
        (error.getErrorType() == RPC$ErrorType.ERRNO &&
         error.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT);
  }

  final void deleteTmpDirRecursive(ResultHandler callback) {
    // Deletion is addressed by parent id and name, not by the stored file id, so it can be called
    // even if setFileId never ran.
    client.deleteDirectory(ROOT_FILE_ID, tmpDirName,
			new TmpDirRecursiveCallback(this, callback));
  }

  public TaskListener wrapListener(TaskListener delegate) {
    // Returns a new decorator on each call. Only listeners obtained here trigger deletion of this
    // directory.
    return new TmpDirDeleteListener(this, delegate);
	}
}
