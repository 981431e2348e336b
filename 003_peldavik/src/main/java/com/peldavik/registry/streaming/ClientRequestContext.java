/*
 * Holds one streaming subscriber's RPC call and the access predicate that decides which volumes it
 * may see. initialize() must run before predicate is read, because the field stays null until
 * then.
 */
package com.peldavik.registry.streaming;

import com.google.common.base.Predicate;
import com.peldavik.common.access.AccessPredicates;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.rpc.RpcCall;

class ClientRequestContext {
    final VolumeMappingService owner;
    final RpcCall rpcRequest;
    volatile Predicate predicate;

    ClientRequestContext(VolumeMappingService owner, RpcCall rpcRequest) {
        this.owner = owner;
        this.rpcRequest = rpcRequest;
    }

    void initialize() throws ErrorResponseException {
        // Service identities get an allow-all predicate. Other identities get a filter from the
        // owner's access checker, and a denial is rethrown as ErrorResponseException.
        if (this.rpcRequest.getClientIdentity().isService()) {
            this.predicate = AccessPredicates.allowAll();
        } else {
            try {
                this.predicate = this.owner.accessChecker.createFilter(this.rpcRequest);
            } catch (AccessDeniedException e) {
                throw new ErrorResponseException(e);
            }
        }

    }
}
