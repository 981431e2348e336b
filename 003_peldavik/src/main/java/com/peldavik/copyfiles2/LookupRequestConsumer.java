package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL$LookupResponse;

import java.util.function.Consumer;

/**
 * Holds one prepared lookup request and sends it through metadata's low-level client whenever
 * accept receives an RpcControl. The reply comes back only through that RpcControl.
 */
class LookupRequestConsumer implements Consumer<RpcControl<MRCLOWLEVEL$LookupResponse>> {
	final MRCLOWLEVEL$LookupRequest request;
	final RemoteMrcFileSystem metadata;

	LookupRequestConsumer(RemoteMrcFileSystem metadata, MRCLOWLEVEL$LookupRequest request) {
		this.metadata = metadata;
		this.request = request;
	}

	@Override
	public void accept(RpcControl<MRCLOWLEVEL$LookupResponse> rpc) {
		metadata.lowLevelClient.lookupEntry(request, rpc);
	}
}
