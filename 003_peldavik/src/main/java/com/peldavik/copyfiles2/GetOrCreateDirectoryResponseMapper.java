package com.peldavik.copyfiles2;

import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryResponse;

import java.util.function.Function;

/**
 * Turns each get-or-create-directory reply into a GetOrCreateDirectoryEntry. It keeps the source
 * entry and parent id so that the entries it creates can answer getName and getParentId without
 * another call.
 */
class GetOrCreateDirectoryResponseMapper implements Function<MRCEXTENDED$GetOrCreateDirectoryResponse, TargetFileInfo> {
	final SourceFileInfo parentFile;
	final long parentId;
	final RemoteMrcFileSystem metadata;

	GetOrCreateDirectoryResponseMapper(
			RemoteMrcFileSystem metadata,
			SourceFileInfo parentFile, long parentId) {
		this.metadata = metadata;
		this.parentFile = parentFile;
		this.parentId = parentId;
	}

	@Override
	public TargetFileInfo apply(MRCEXTENDED$GetOrCreateDirectoryResponse response) {
		return new GetOrCreateDirectoryEntry(this, response);
	}
}
