package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryRequest;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryResponse;

import java.util.function.Consumer;

/**
 * Holds one prepared get-or-create-directory request and sends it through metadata's extended
 * client each time an RpcControl is passed to accept. The reply and any error are delivered
 * through that RpcControl, not through this object.
 */
class GetOrCreateDirectoryRequestConsumer implements Consumer<RpcControl<MRCEXTENDED$GetOrCreateDirectoryResponse>> {
	final MRCEXTENDED$GetOrCreateDirectoryRequest request;
	final RemoteMrcFileSystem metadata;

	GetOrCreateDirectoryRequestConsumer(RemoteMrcFileSystem metadata, MRCEXTENDED$GetOrCreateDirectoryRequest request) {
		this.metadata = metadata;
		this.request = request;
	}

	@Override
	public void accept(RpcControl<MRCEXTENDED$GetOrCreateDirectoryResponse> rpc) {
		metadata.extendedClient.getOrCreateDirectory(request, rpc);
	}
}
