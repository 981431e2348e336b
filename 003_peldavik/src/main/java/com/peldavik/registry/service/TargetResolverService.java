/*
 * Answers local-only resolve RPCs that map "<type>:<uuid>" targets naming a device or a service to
 * network endpoints. Both the single and the batch call derive the client address once with
 * ResolverService.resolveClientAddress, from the request's client IP, the resolve-for-client flag
 * and the connection's client address. Each target then goes to resolveEndpoints along with the
 * connection's local address. The single call records its latency and fails as a whole on an
 * error, while the batch call logs and skips each target that fails, so its response holds only
 * those that resolved.
 */
package com.peldavik.registry.service;

import com.google.common.collect.Lists;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.LOCALONLYRESOLVERServiceSkeleton;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchResponse;
import com.peldavik.proto.RESOLVER$ResolveTargetRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetResponse;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchResponse$Builder;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchResponse$ResolvedTarget;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.resolver.RegistryTargetResolver;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.rpc.UuidType;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.List;

/** Resolves device and service targets to local network endpoints.
 */
public class TargetResolverService extends LOCALONLYRESOLVERServiceSkeleton {
    /**
     * Only resolveTarget records into this histogram; batch calls are not timed.
     */
    private static final LatencyMetric latencyMetric = new LatencyMetric(
        "/dir/dir_device_resolver/resolve/latency",
        "total latency of resolve target operations",
        LatencyMetric.DEFAULT_BUCKETS);

    private final RegistryTargetResolver endpointResolver;

    public TargetResolverService(RegistryTargetResolver endpointResolver) {
        this.endpointResolver = endpointResolver;
    }

    @Override
    public void resolveTarget(RESOLVER$ResolveTargetRequest request, RpcCall spr)
            throws ErrorResponseException {
        // The timer is stopped in finally, so failed and rejected calls are timed too.
        final LatencyTimer timer = latencyMetric.startTimer();
        try {
            // A malformed target is rejected before any lookup is made.
            RpcChecks.checkArgument(
                ServiceUuids.isValidTarget(request.getTarget()),
                "malformed target: %s, must be <type>:<uuid>",
                request.getTarget());

            // last address comes from connection_info
            final InetAddress conventionallyResolvedClientIp =
                ResolverService.resolveClientAddress(
                    request.getClientIp(),
                    request.getResolveForClient(),
                    spr.getConnection().getClientAddress().getAddress());

            // This list holds one endpoint, as resolveEndpoints returns a single-element list or
            // throws.
            List<RESOLVER$NetworkEndpoint> endpoints =
                resolveEndpoints(
                    request.getTarget(), request.getResolveForClient(),
                    conventionallyResolvedClientIp,
                    spr.getConnection().getLocalAddress().getAddress());

            spr.sendResponse(RESOLVER$ResolveTargetResponse.newBuilder()
                    .addAllAddress(endpoints).build(), null);
        } finally {
            timer.stop();
        }
    }

    @Override
    public void resolveTargetBatch(
            RESOLVER$ResolveTargetBatchRequest request,
            RpcCall spr) {
        // last address comes from connection_info
        final InetAddress conventionallyResolvedClientIp =
            ResolverService.resolveClientAddress(
                request.getClientIp(),
                request.getResolveForClient(),
                spr.getConnection().getClientAddress().getAddress());

        // An empty target list gives an empty response, and a repeated target is resolved and
        // added once per occurrence.
        RESOLVER$ResolveTargetBatchResponse$Builder responseBuilder =
                RESOLVER$ResolveTargetBatchResponse.newBuilder();
        for (String target : request.getTargetList()){
            try {
                RpcChecks.checkArgument(ServiceUuids.isValidTarget(target),
                    "malformed target: %s, must be <type>:<uuid>", target);

                List<RESOLVER$NetworkEndpoint> endpoints =
                    resolveEndpoints(
                        target,
                        request.getResolveForClient(),
                        conventionallyResolvedClientIp,
                        spr.getConnection().getLocalAddress().getAddress());

                    responseBuilder.addResolvedTarget(
                            RESOLVER$ResolveTargetBatchResponse$ResolvedTarget.newBuilder()
                                    .setTarget(target)
                                    .addAllEndpoints(endpoints));
            } catch (ErrorResponseException e) {
                // Only ErrorResponseException is caught here, so a failing target is left out
                // while the rest of the batch still resolves.
                Logging.logMessage(
                    Logging.LEVEL_WARN, this, "could not resolve target %s: %s",
                    target, e.getMessage());
            }
        }
        spr.sendResponse(responseBuilder.build(), null);
    }

    /**
     * SneakyThrows rethrows other checked exceptions from the resolver without declaring them, and
     * such exceptions pass the batch loop's catch.
     */
    @SneakyThrows
    private List<RESOLVER$NetworkEndpoint> resolveEndpoints(String specifier,
        boolean resolveForClient, InetAddress clientAddress,
        InetAddress localAddress) throws ErrorResponseException {
        // A null result means the specifier has no UUID, so control falls through to the
        // INVALID_ARGUMENTS error.
        String id = ServiceUuids.getUuid(specifier);
        if (id != null) {
            // The device form is tried before the service type check.
            if (ConfigHelper.parseDeviceId(specifier) != null) {
                final RESOLVER$NetworkEndpoint deviceEndpoint = endpointResolver.resolveEndpoint(
                    endpointResolver.resolveLocalDevice(id, resolveForClient),
                    clientAddress, localAddress,
                    resolveForClient);
                // A null endpoint means the device is not local, which is reported as
                // NO_LOCAL_ENTITY rather than as a bad argument.
                if (deviceEndpoint == null) {
                    throw new ErrorResponseException(
                        RPC$ErrorType.NO_LOCAL_ENTITY, "Not a local device: "
                            + specifier);
                }
                return Lists.newArrayList(deviceEndpoint);
            }

            // service - the only non-device entity
            if (ServiceUuids.isOfType(specifier, UuidType.SERVICE)) {
                final RESOLVER$NetworkEndpoint endpoint = endpointResolver.resolveEndpoint(
                    endpointResolver.resolveLocalService(id, resolveForClient),
                    clientAddress, localAddress,
                    resolveForClient);
                // As with devices, a service without a local endpoint gives NO_LOCAL_ENTITY.
                if (endpoint == null) {
                    throw new ErrorResponseException(
                        RPC$ErrorType.NO_LOCAL_ENTITY, "Not a local service: "
                            + specifier);
                }
                return Lists.newArrayList(endpoint);
            }
        }

        // Reached when there is no UUID or the target is neither a device nor a service.
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
            "unknown UUID or UUID type: " + specifier);
    }
}
