package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$MkdirResponse;

import java.util.function.Consumer;

/**
 * Holds one prepared mkdir request and sends it through metadata's low-level client on each
 * accept. The result is delivered through the given RpcControl.
 */
class MkdirRequestConsumer implements Consumer<RpcControl<MRCLOWLEVEL$MkdirResponse>> {
	final MRCLOWLEVEL$MkdirRequest request;
	final RemoteMrcFileSystem metadata;

	MkdirRequestConsumer(RemoteMrcFileSystem metadata, MRCLOWLEVEL$MkdirRequest request) {
		this.metadata = metadata;
		this.request = request;
	}

	@Override
	public void accept(RpcControl<MRCLOWLEVEL$MkdirResponse> rpc) {
		metadata.lowLevelClient.mkdir(request, rpc);
	}
}
