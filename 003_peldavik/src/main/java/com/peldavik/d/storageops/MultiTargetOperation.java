package com.peldavik.d.storageops;

import com.google.protobuf.Message;
import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.REMOTEECMAINTENANCEServiceClient;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LimitedRequest;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A remote EC maintenance request that any of several services (those of the devices of a file
 * segment) can carry out. Each send goes to the next target in turn, so a request that comes back
 * to be sent again tries another service. The request counts against the limiter of its first
 * target and waits in its backlog while that is busy (the task limiters do not switch targets).
 */
public abstract class MultiTargetOperation extends LimitedRequest {
    private final List<ServiceUuid> targets;
    private int sends;
    protected final Clients clientFactory;

    protected MultiTargetOperation(String serviceId, long id, int maxAttempts, List targets, String objectOrChunkId,
            RemoteEcmClientFactory clientFactory, TaskExecutor executor, RpcCallback callback,
            Message responseMessage, LocalRegistry localRegistry, Operation options) {
        super(serviceId, id, maxAttempts, null, null, objectOrChunkId, executor, callback, responseMessage,
                localRegistry, options);
        @SuppressWarnings("unchecked")
        List<ServiceUuid> list = new ArrayList<>((List<ServiceUuid>) targets);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No target for " + objectOrChunkId);
        }
        this.targets = list;
        this.clientFactory = new Clients(clientFactory);
    }

    /** The target of this send; every call moves on to the next target. */
    protected synchronized ServiceUuid currentTarget() {
        return targets.get(sends++ % targets.size());
    }

    @Override
    public String getTarget() {
        return targets.get(0).getUuid();
    }

    /** The remote EC maintenance clients of the targets, one per service. */
    protected static final class Clients {
        private final RemoteEcmClientFactory factory;
        private final Map<ServiceUuid, REMOTEECMAINTENANCEServiceClient> clients = new HashMap<>();

        Clients(RemoteEcmClientFactory factory) {
            this.factory = factory;
        }

        public synchronized REMOTEECMAINTENANCEServiceClient clientFor(ServiceUuid target) {
            return clients.computeIfAbsent(target, factory::createRemoteEcmClient);
        }
    }
}
