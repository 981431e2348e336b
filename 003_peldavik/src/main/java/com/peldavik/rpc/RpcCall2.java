package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$UserCredentials;

import java.net.InetSocketAddress;

/**
 * A typed call within the process (see RpcResult), e.g. with the identity and credentials of a
 * session.
 */
public class RpcCall2<Req extends Message, Resp extends Message> extends RpcResult {

  public RpcCall2(ClientIdentity clientIdentity, RPC$UserCredentials credentials) {
    super(clientIdentity, credentials);
  }

  /** A call from the given address, without credentials. */
  public static <Req extends Message, Resp extends Message> RpcCall2<Req, Resp> create(
      InetSocketAddress address) {
    return new RpcCall2<>(localIdentity(address), null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Resp waitForResult() throws InterruptedException, ErrorResponseException {
    return (Resp) super.waitForResult();
  }
}
