package com.peldavik.common.access;

import com.google.common.base.Predicate;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.rpc.RpcCall;

/** Makes the filter of the volumes the caller of an RPC may see. */
public interface AccessFilterFactory {

    <T extends TenantIdentity> Predicate<T> createFilter(RpcCall call) throws AccessDeniedException;
}
