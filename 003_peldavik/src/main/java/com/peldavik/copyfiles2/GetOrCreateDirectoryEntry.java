package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$TargetFileState;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryResponse;

/**
 * Presents a get-or-create-directory reply as a TargetFileInfo. The file id comes from the reply,
 * while the name and parent id come from the mapper that built this object. The state is always
 * EXISTING_IN_SYNC, so callers treat such a directory as already matching its source.
 */
class GetOrCreateDirectoryEntry implements TargetFileInfo {
	final MRCEXTENDED$GetOrCreateDirectoryResponse response;
	final GetOrCreateDirectoryResponseMapper mapper;

	GetOrCreateDirectoryEntry(GetOrCreateDirectoryResponseMapper mapper, MRCEXTENDED$GetOrCreateDirectoryResponse response) {
		this.mapper = mapper;
		this.response = response;
	}

	@Override
	public long getFileId() {
		return response.getFileId();
	}

	@Override
	public ByteString getName() {
		// The name is the source entry's target name, not a value from the reply.
		return mapper.parentFile.getTargetName();
	}

	@Override
	public long getParentId() {
		return mapper.parentId;
	}

	@Override
	public MRCEXTENDED$CreateTmpFileResponse$TargetFileState getTargetFileState() {
		return MRCEXTENDED$CreateTmpFileResponse$TargetFileState.EXISTING_IN_SYNC;
	}
}
