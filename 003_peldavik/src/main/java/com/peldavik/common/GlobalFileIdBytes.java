package com.peldavik.common;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.util.ByteStringUtil;

import lombok.SneakyThrows;

/**
 * <p>Parse file ID that globally identifies a file. The volume ID and the
 * local file ID are connected by a colon (':').</p>
 */
public class GlobalFileIdBytes {
	
	public static final byte SEPARATOR = (byte) ':'; 
	
	private final static ByteString COLON = ByteString.copyFromUtf8(":");

	/** The ID of the volume of the local file. */
	private final ByteString volumeUuid; 
	
	private final long localFileId;

	@SneakyThrows
	public GlobalFileIdBytes(final ByteString fileId) {
		try {
			int sepIndex = ByteStringUtil.indexOf(fileId, SEPARATOR);
			if (sepIndex < 0) {
				throw new NumberFormatException(
						"Global file Id doesn't contain the separator byte.");
			}
			this.volumeUuid = fileId.substring(0, sepIndex); 
			this.localFileId = ByteStringUtil.parseLong(fileId.substring(sepIndex + 1));
		}
		catch (NumberFormatException ex) {
			throw new ErrorResponseException(
					RPC$POSIXErrno.POSIX_ERROR_EINVAL,
					"invalid global file ID: %s; expected pattern: <volume_ID>%s<local_file_ID>",
					fileId.toStringUtf8(), String.valueOf(':'));
		}
	}

	/** The constructor for callers that handle the EINVAL of a malformed id. */
	public static GlobalFileIdBytes parse(final ByteString fileId) throws ErrorResponseException {
		return new GlobalFileIdBytes(fileId);
	}

	public ByteString getVolumeUuidBytes() {
		return this.volumeUuid;
	}
	
	public long getLocalFileId() {
		return this.localFileId;
	}
	
	/**
	 * This is the inverse of the constructor only when volumeUuid contains no colon.
	 */
	public static ByteString format(ByteString volumeUuid, long fileId) {
		return volumeUuid.concat(COLON).concat(ByteString.copyFromUtf8(Long.toString(fileId)));
	}

}
