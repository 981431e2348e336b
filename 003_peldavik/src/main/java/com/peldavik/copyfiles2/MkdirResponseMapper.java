package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$MkdirResponse;

import java.util.function.Function;

/**
 * Wraps each mkdir reply in a MkdirEntry. It keeps the full requested path in name, so the entry
 * can later report its last component.
 */
class MkdirResponseMapper implements Function<MRCLOWLEVEL$MkdirResponse, TargetFileInfo> {
	final ByteString name;
	final RemoteMrcFileSystem metadata;

	MkdirResponseMapper(RemoteMrcFileSystem metadata, ByteString name) {
		this.metadata = metadata;
		this.name = name;
	}

	@Override
	public TargetFileInfo apply(MRCLOWLEVEL$MkdirResponse response) {
		return new MkdirEntry(this, response);
	}
}
