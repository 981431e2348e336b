package com.peldavik.copyfiles2;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$LookupResponse;

import java.util.function.Function;

/**
 * Reduces a lookup reply to its file id, read from the stat record in the reply. No other field of
 * the reply is kept.
 */
class LookupResponseToFileId implements Function<MRCLOWLEVEL$LookupResponse, Long> {
	final RemoteMrcFileSystem client;

	LookupResponseToFileId(RemoteMrcFileSystem client) {
		this.client = client;
	}

	@Override
	public Long apply(MRCLOWLEVEL$LookupResponse response) {
		return response.getStat().getFileId();
	}
}
