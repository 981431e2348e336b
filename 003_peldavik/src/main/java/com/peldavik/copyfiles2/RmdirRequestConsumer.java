package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$RmdirRequest;

import java.util.function.Consumer;

/**
 * Holds one prepared rmdir request and sends it through metadata's low-level client on each
 * accept. The RpcControl carries no payload, only success or an error.
 */
class RmdirRequestConsumer implements Consumer<RpcControl<Void>> {
	final MRCLOWLEVEL$RmdirRequest request;
	final RemoteMrcFileSystem metadata;

	RmdirRequestConsumer(RemoteMrcFileSystem metadata, MRCLOWLEVEL$RmdirRequest request) {
		this.metadata = metadata;
		this.request = request;
	}

	@Override
	public void accept(RpcControl<Void> rpc) {
		metadata.lowLevelClient.rmdir(request, rpc);
	}
}
