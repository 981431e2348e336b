package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$TargetFileState;
import com.peldavik.proto.MRCLOWLEVEL$MkdirResponse;

/**
 * Presents a mkdir reply as a TargetFileInfo whose state is always EXISTING_IN_SYNC. The file id
 * comes from the reply's stat record, and the name from the mapper's path.
 */
class MkdirEntry implements TargetFileInfo {
	final MRCLOWLEVEL$MkdirResponse response;
	final MkdirResponseMapper mapper;

	MkdirEntry(MkdirResponseMapper mapper, MRCLOWLEVEL$MkdirResponse response) {
		this.mapper = mapper;
		this.response = response;
	}

	@Override
	public long getFileId() {
		return response.getStat().getFileId();
	}

	@Override
	public ByteString getName() {
		// Only the last path component is returned, so a path of the form /a/b yields b.
		return new FilePath(mapper.name).lastComponent();
	}

	@Override
	public long getParentId() {
		// No parent id is kept for mkdir results, so callers must never ask for it.
		throw new UnsupportedOperationException();
	}

	@Override
	public MRCEXTENDED$CreateTmpFileResponse$TargetFileState getTargetFileState() {
		return MRCEXTENDED$CreateTmpFileResponse$TargetFileState.EXISTING_IN_SYNC;
	}
}
