package com.peldavik.common.access;

import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RpcCall;

/** Checks the access key an RPC's delegation credentials name. */
public class AccessKeyVerifier {

    private AccessKeyVerifier() {
    }

    /** True if the RPC names an access key the provider knows. */
    public static boolean verify(AccessKeyCredentialsProvider provider, RpcCall call) {
        RPC$UserCredentials credentials = call.getDelegationCredentials();
        return credentials != null && !credentials.getAccessKeyId().isEmpty()
                && provider.getCredentialsForAccessKey(credentials.getAccessKeyId()) != null;
    }
}
