/*
 * In-process NameResolverService that answers lookups from a ResolverService backend attached
 * later through setBackend. Both lookups pass the local host address as both the remote and the
 * resolver address. They convert the resolved endpoints into RPC target entries through
 * TargetEndpointConverter. An empty conversion result becomes null rather than an empty list.
 * Until a backend is set, resolve returns null, while resolveDevice throws an error of type
 * RETRY_OTHER_IMMEDIATELY.
 */
package com.peldavik.registry.resolver;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RESOLVER$ConnectionType;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.service.ResolverService;
import com.peldavik.rpc.RpcConnectionType;
import com.peldavik.rpc.resolver.NameResolverService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class LocalResolver implements NameResolverService {

    /**
     * Null until setBackend is called; both lookup methods check it first.
     */
    private ResolverService backend;

    /**
     * Returns null instead of throwing an error if the name cannot be resolved.
     **/
    @Override
    public List resolve(String fqdn) {
        if (backend == null) {
            return null;
        }
        try {
            // The local host address is looked up twice, once for each address parameter.
            List<RESOLVER$NetworkEndpoint> resolved = backend.resolveTargetEndpoints(fqdn, false,
                    null, InetAddress.getLocalHost(), InetAddress.getLocalHost());
            return toEndpoints(fqdn, resolved);
        } catch (ErrorResponseException | UnknownHostException e) {
            return null;
        }
    }

    /**
     * Returns null if the device cannot be found.
     **/
    @Override
    public List resolveDevice(String deviceId) throws ErrorResponseException {
        if (backend == null) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Local resolver database backend not initialized yet");
        }
        try {
            List<RESOLVER$NetworkEndpoint> result = backend.resolveDeviceTarget(deviceId,
                    InetAddress.getLocalHost(), InetAddress.getLocalHost());
            // A null backend result means the device was not found and passes through; a non-null
            // empty result also becomes null inside toEndpoints.
            return result == null ? null : toEndpoints(deviceId, result);
        } catch (UnknownHostException e) {
            // Only the local host lookup failure is wrapped here; backend ErrorResponseExceptions
            // propagate unchanged through the throws clause.
            throw new ErrorResponseException(e);
        }
    }

    /**
     * Only TCP and RDMA map. Any other value trips the assert when assertions are enabled;
     * otherwise it throws UnsupportedOperationException.
     */
    static RpcConnectionType toConnectionType(RESOLVER$ConnectionType input) {
        switch (input) {
        case TCP:
            return RpcConnectionType.TCP;
        case RDMA:
            return RpcConnectionType.RDMA;
        default:
            assert false;
            throw new UnsupportedOperationException(
                    "Unsupported connection type: " + input.toString());
        }
    }

    private List toEndpoints(String target,
            List<RESOLVER$NetworkEndpoint> resolved) {
        // Iterables.transform is a lazy view; copying it into a new list runs the converter once
        // per endpoint here.
        List result = Lists.newArrayList(
                Iterables.transform(resolved, new TargetEndpointConverter(this, target)));
        return result.isEmpty() ? null : result;
    }

    /**
     * The backend is attached after construction, and lookups before this call take the
     * not-initialized paths.
     */
    public void setBackend(ResolverService backend) {
        this.backend = backend;
    }
}
