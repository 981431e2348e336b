/*
 * Serves single and batch resolve requests, turning a target string into network endpoints. Both
 * RPCs work out the effective client address with resolveClientAddress, then pass each target to
 * resolveTargetEndpoints. That method tries the target formats in a fixed order and asks
 * RegistryResolver for candidate endpoints and for the endpoint chosen from them. ENTITY_NOT_FOUND
 * errors become a NO_ENTITY result rather than an RPC error. The batch call also drops targets
 * whose other errors are only logged, and aborts on routing errors. The class also describes
 * itself for diagnostics through describe.
 */
package com.peldavik.registry.service;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.peldavik.common.uuid.ClusterUuid;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REGISTRYRESOLVERServiceSkeleton;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchResponse;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchResponse$Builder;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchResponse$ResolvedTarget;
import com.peldavik.proto.RESOLVER$ResolveTargetRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetResponse;
import com.peldavik.proto.RESOLVER$ResolveTargetResult;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.TargetDescriber;
import com.peldavik.registry.resolver.RegistryResolver;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.rpc.TargetType;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Implements the RegistryResolver service.
 */
public class ResolverService extends REGISTRYRESOLVERServiceSkeleton
        implements TargetDescriber {
    private final RegistryResolver resolver;

    /**
     * Shared, prebuilt reply for a single target that does not exist. It carries no addresses.
     */
    private static final RESOLVER$ResolveTargetResponse noEntityResponse = 
        RESOLVER$ResolveTargetResponse.newBuilder()
            .setResult(RESOLVER$ResolveTargetResult.NO_ENTITY).build();

    /**
     * Times each single-target resolve. Batch resolves are not recorded here.
     */
    private static final LatencyMetric resolveLatency =
        new LatencyMetric("/dir/uuid_resolver/resolve/latency", 
                        "total latency of resolve target operations", 
                        LatencyMetric.DEFAULT_BUCKETS);
    
    public ResolverService(RegistryResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Checks the target's format, resolves the client address, then sends either the endpoint list
     * or the shared NO_ENTITY reply. Every other error leaves this method to the RPC layer.
     */
    @Override
    public void resolveTarget(RESOLVER$ResolveTargetRequest req, RpcCall call)
            throws ErrorResponseException {
        // Stopped in the finally block, so failed and rejected requests are timed too.
        LatencyTimer timer = resolveLatency.startTimer();
        try {
            RpcChecks.checkArgument(ServiceUuids.isValidTarget(req.getTarget()),
                      "malformed target: %s, must be <type>:<uuid>",
                      req.getTarget());
            // The transport-level client address is passed on as the fallback used when no
            // explicit IP is given.
            InetAddress clientIp =
                    resolveClientAddress(req.getClientIp(),
                                         req.getResolveForClient(),
                                         call.getClientIdentity()
                                                 .getClientAddress()
                                                 .getAddress());

            try {
                final List<RESOLVER$NetworkEndpoint> endpoints =
                        resolveTargetEndpoints(req.getTarget(),
                                               req.getResolveForClient(),
                                               clientIp,
                                               call.getClientIdentity()
                                                       .getLocalAddress()
                                                       .getAddress(),
                                               call.getClientIdentity()
                                                       .getClientAddress()
                                                       .getAddress());

                call.sendResponse(RESOLVER$ResolveTargetResponse.newBuilder()
                                          .addAllAddress(endpoints)
                                          .build(), null);
            } catch (ErrorResponseException e) {
                // Only a missing entity becomes a normal reply. Any other error type is rethrown
                // unchanged.
                switch (e.getErrorType()) {
                    case ENTITY_NOT_FOUND:
                        call.sendResponse(noEntityResponse, null);
                        break;
                    default:
                        throw e;
                }
            }
        } finally {
            timer.stop();
        }
    }

    @Override
    @SneakyThrows
    public void resolveTargetBatch(RESOLVER$ResolveTargetBatchRequest req,
                                   RpcCall call) {
        // Worked out once for the whole batch. Every target is resolved for the same client.
        InetAddress clientIp =
                resolveClientAddress(req.getClientIp(),
                                     req.getResolveForClient(),
                                     call.getClientIdentity().getClientAddress()
                                             .getAddress());
        RESOLVER$ResolveTargetBatchResponse$Builder builder =
                RESOLVER$ResolveTargetBatchResponse.newBuilder();

        // The format check sits inside the try, so a malformed target is handled by the same error
        // switch as a failed resolve.
        for (String target : req.getTargetList()) {
            try {
                RpcChecks.checkArgument(ServiceUuids.isValidTarget(target),
                          "malformed target: %s, must be <type>:<uuid>",
                          target);
                List<RESOLVER$NetworkEndpoint> endpoints =
                        resolveTargetEndpoints(target,
                                               req.getResolveForClient(),
                                               clientIp,
                                               call.getClientIdentity()
                                                       .getLocalAddress()
                                                       .getAddress(),
                                               call.getClientIdentity()
                                                       .getClientAddress()
                                                       .getAddress());

                builder.addResolvedTarget(
                        RESOLVER$ResolveTargetBatchResponse$ResolvedTarget.newBuilder()
                                .setTarget(target)
                                .addAllEndpoints(endpoints));
            } catch (ErrorResponseException e) {
                // A missing entity yields an entry with NO_ENTITY, so the caller learns about it
                // per target.
                switch (e.getErrorType()) {
                    case ENTITY_NOT_FOUND:
                        builder.addResolvedTarget(
                                RESOLVER$ResolveTargetBatchResponse$ResolvedTarget.newBuilder()
                                        .setTarget(target)
                                        .setResult(
                                                RESOLVER$ResolveTargetResult.NO_ENTITY));
                        break;
                    // These errors abort the whole batch. Results already collected for earlier
                    // targets are not sent.
                    case UNKNOWN_RPC_TARGET:
                    case RETRY_OTHER_IMMEDIATELY:
                    case REDIRECT:
                        throw e;
                    // Any other error is logged, and the target gets no entry at all in the
                    // response.
                    default:
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                           "could not resolve target %s: %s",
                                           target, e);
                        break;
                }
            }
        }

        call.sendResponse(builder.build(), null);
    }

    /**
     * Resolves only registry-device targets and returns a single selected endpoint. It returns
     * null, not an empty list, when none is chosen. It passes null as the second selectEndpoint
     * argument, and resolveForClient is false.
     */
    public List<RESOLVER$NetworkEndpoint> resolveDeviceTarget(
            String target, InetAddress clientIp,
            InetAddress senderAddress) {
        // Checked only by an assert. With assertions disabled, a null parse result fails at
        // getDeviceId below.
        ConfigHelper deviceId = ConfigHelper.parse(target);
        // the target must denote a registry device
        assert deviceId != null
               && deviceId.getType() == DIRTYPES$ServiceOrDeviceType.DIR_DEVICE
               : target;
        final List<RESOLVER$NetworkEndpoint> deviceEndpoints =
                resolver.resolveDevice(deviceId.getDeviceId(), senderAddress);
        final RESOLVER$NetworkEndpoint endpoint =
                resolver.selectEndpoint(deviceEndpoints, null, clientIp, false);

        // A target with no usable endpoint is logged at INFO level, and the caller receives null.
        if (endpoint == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "No endpoints found for registry device id " +
                               "%s (requested target: %s, sender: %s).",
                               deviceId, target, senderAddress);
            return null;
        }

        return Collections.singletonList(endpoint);
    }

    /**
     * Resolves a device, volume, service or registry target to endpoints.
     *
     * @param negotiatedClientAddress
     *            the client address of the call.
     * @param localAddress
     *            local address of the channel.
     */
    @SneakyThrows
    public List<RESOLVER$NetworkEndpoint> resolveTargetEndpoints
        (String target, boolean resolveForClient, 
         InetAddress clientIp, InetAddress localAddress,
         InetAddress negotiatedClientAddress) throws ErrorResponseException {
        // Formats are tried in a fixed order: device id, then volume UUID, then service UUID, then
        // registry target. The first parser that accepts the string decides the branch, so
        // reordering them can change how ambiguous strings resolve.
        ConfigHelper deviceId = ConfigHelper.parse(target);
        if (deviceId != null) {
            final List<RESOLVER$NetworkEndpoint> deviceEndpoints =
                    resolver.resolveDeviceOfType(deviceId.getDeviceId(),
                                                 deviceId.getType(),
                                                 resolveForClient,
                                                 negotiatedClientAddress);
            final RESOLVER$NetworkEndpoint endpoint =
                    resolver.selectEndpoint(deviceEndpoints, clientIp,
                                            localAddress, resolveForClient);

            if (endpoint == null) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                   "No endpoints found for device id '%s' " +
                                   "(requested target: %s, sender: %s, " +
                                   "client: %s).",
                                   deviceId, target, negotiatedClientAddress,
                                   resolveForClient);
            }

            // Device and service targets yield at most one endpoint. An empty list means nothing
            // could be selected.
            return endpoint == null ? Collections
                    .<RESOLVER$NetworkEndpoint>emptyList() : Collections
                    .singletonList(endpoint);
        }

        // Each volume maps to several candidate lists. One endpoint is picked from each list.
        MaintenanceEndpoint volumeUuid = MaintenanceEndpoint.parse(target);
        if (volumeUuid != null) {
            List<List<RESOLVER$NetworkEndpoint>> volumeEndpoints =
                    resolver.resolveVolume(volumeUuid.toString(),
                                           resolveForClient,
                                           negotiatedClientAddress);
            List<RESOLVER$NetworkEndpoint> endpoints =
                    Lists.newArrayListWithCapacity(volumeEndpoints.size());

            // Lists with no selectable endpoint are skipped, so the result can be shorter than
            // volumeEndpoints. For example, three lists of which one has no selectable endpoint
            // produce two endpoints.
            for (List<RESOLVER$NetworkEndpoint> volumeEndpoint :
                    volumeEndpoints) {
                RESOLVER$NetworkEndpoint endpoint =
                        resolver.selectEndpoint(volumeEndpoint, clientIp,
                                                localAddress, resolveForClient);
                if (endpoint != null) {
                    endpoints.add(endpoint);
                }
            }

            if (endpoints.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                   "No endpoints found for volume uuid '%s' " +
                                   "(requested target: %s, sender: %s, " +
                                   "client: %s).",
                                   volumeUuid, target,
                                   negotiatedClientAddress, resolveForClient);
            }

            return endpoints;
        }

        // A service UUID is resolved as a list of candidates. The false argument is passed as the
        // third parameter of resolveServiceUuidList.
        ServiceUuid serviceUuid = ServiceUuid.parse(target);
        if (serviceUuid != null) {
            final List<RESOLVER$NetworkEndpoint> endpoints =
                    resolver.resolveServiceUuidList(serviceUuid.toString(),
                                                    resolveForClient, false,
                                                    negotiatedClientAddress);
            final RESOLVER$NetworkEndpoint endpoint =
                    resolver.selectEndpoint(endpoints, clientIp, localAddress,
                                            resolveForClient);
            if (endpoint == null) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                   "No endpoints found for service uuid '%s' " +
                                   "(requested target: %s, sender: %s, " +
                                   "for client: %s).",
                                   serviceUuid, target,
                                   negotiatedClientAddress, resolveForClient);
            }

            return endpoint == null ? Collections
                    .<RESOLVER$NetworkEndpoint>emptyList() : Collections
                    .singletonList(endpoint);
        }

        // Registry targets go one of two ways. With a cluster UUID, all of that cluster's
        // endpoints are returned. Without one, the replicas chosen for this client and channel are
        // returned.
        if (ServiceUuids.isOfType(target, TargetType.REGISTRY)) {
            String clusterUuid = ClusterUuid.extractFromTarget(target);
            // The assert states that extractFromTarget never yields an empty, non-null UUID.
            if (clusterUuid != null) {
                assert !clusterUuid.isEmpty();
                List<RESOLVER$NetworkEndpoint> endpoints =
                        resolver.resolveTargets(clusterUuid.toString(),
                                                negotiatedClientAddress);
                if (endpoints.isEmpty()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                       "No endpoints found for cluster uuid" +
                                       " target (requested target: %s, " +
                                       "sender: %s, for client: %s).",
                                       target, negotiatedClientAddress,
                                       resolveForClient);
                }
                return endpoints;
            } else {
                List<RESOLVER$NetworkEndpoint> endpoints =
                        resolver.resolveReplicas(clientIp, localAddress,
                                                 resolveForClient,
                                                 negotiatedClientAddress);
                if (endpoints.isEmpty()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                       "No endpoints found for registry " +
                                       "target (requested target: %s, " +
                                       "sender: %s, for client: %s).",
                                       target, negotiatedClientAddress,
                                       resolveForClient);
                }
                return endpoints;
            }
        }

        // Reached only when no parser accepted the target and it is not of REGISTRY type.
        throw new ErrorResponseException(
                RPC$ErrorType.INVALID_ARGUMENTS,
                "unknown UUID or UUID type: " + target);
    }

    /**
     * Diagnostic text for this service, taken directly from the resolver.
     */
    @Override
    public String describe() {
        return resolver.describeEncryptedPairs();
    }

    /**
     * Picks the address used to choose endpoints. An explicit client IP wins; this is allowed only
     * with resolveForClient set, which is checked by assert. Otherwise the call's client address
     * is used when resolving for a client, and null when not. For example, an empty clientIP with
     * resolveForClient false returns null.
     */
    static InetAddress resolveClientAddress(String clientIP,
            boolean resolveForClient, InetAddress clientAddress) {
        if (!Strings.isNullOrEmpty(clientIP)) {
            assert resolveForClient;
            // InetAddresses.forString accepts IP literals only and throws IllegalArgumentException
            // for anything else. It never performs a DNS lookup.
            return InetAddresses.forString(clientIP);
        } else {
            return resolveForClient ? clientAddress : null;
        }
    }
}
