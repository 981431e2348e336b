package com.peldavik.rpc;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * Who makes a call: the client identity and the user credentials it acts for (null if none).
 */
public interface RpcCaller {

  ClientIdentity getClientIdentity();

  RPC$UserCredentials getDelegationCredentials();
}
