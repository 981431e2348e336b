package com.peldavik.common.access;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RpcCaller;

/** Checks of access keys that services pass on in delegation credentials. */
class AccessKeyChecks {

    private AccessKeyChecks() {
    }

    /**
     * An access key counts only when a service passes it on and the key is known, so a client
     * cannot claim another key's rights.
     */
    static boolean isAccessKeyAuthorized(AccessKeyCredentialsProvider provider, RpcCaller rpc) {
        return provider != null && rpc.getClientIdentity().isService()
                && provider.getCredentialsForAccessKey(rpc.getDelegationCredentials().getAccessKeyId()) != null;
    }

    /** Throws if the key has no credentials (anymore). */
    static void checkCredentials(String accessKeyId, RPC$UserCredentials credentials) throws AccessDeniedException {
        if (credentials == null) {
            throw new AccessDeniedException("Unknown access key " + accessKeyId);
        }
    }
}
