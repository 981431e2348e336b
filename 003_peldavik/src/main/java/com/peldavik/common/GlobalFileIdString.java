package com.peldavik.common;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

/**
 * <p>Parse file ID that globally identifies a file. The volume ID and the
 * local file ID are connected by a colon (':').</p>
 */
public class GlobalFileIdString {
	
	public static final char SEPARATOR = ':'; 
	
	/** The ID of the volume of the local file. */
	private final String volumeId; 
	
	private final long localFileId;

	/**
	 * Splits at the first colon. A missing colon makes substring throw, and a null ID or a bad
	 * number also lands in the catch, so every bad input becomes EINVAL. "a:b:1" fails because
	 * "b:1" is not a long.
	 */
	public GlobalFileIdString(final String fileId) throws ErrorResponseException {
		try {
			int sepIndex = fileId.indexOf(SEPARATOR);
			this.volumeId = fileId.substring(0, sepIndex); 
			this.localFileId = Long.parseLong(fileId.substring(sepIndex + 1));
		}
		catch (Exception ex) {
			throw new ErrorResponseException(
					RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
					"invalid global file ID: " + fileId + 
					"; expected pattern: <volume_ID>:<local_file_ID>"));
		}
	}

	public String getVolumeId() {
		return this.volumeId;
	}
	
	public long getLocalFileId() {
		return this.localFileId;
	}
	
	/**
	 * The result parses back only if volumeId contains no colon.
	 */
	public static String format(String volumeId, long fileId) {
		return volumeId + ":" + String.valueOf(fileId); 
	}

}
