package com.peldavik.maintenance;

import com.google.protobuf.Message;
import com.peldavik.client.MaintenanceClient;
import com.peldavik.data.ondisk.StorageTarget;
import com.peldavik.foundation.concurrent.ProcedureHandler;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentResponse;
import com.peldavik.proto.REMOTEECMAINTENANCE$CheckConsistencyRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$CheckConsistencyResponse;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildObjectRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildObjectResponse;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildStripesRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildStripesResponse;
import com.peldavik.proto.REMOTEECMAINTENANCEServiceSkeleton;
import com.peldavik.proto.REMOTEECMAINTENANCEServiceSkeleton$Declaration;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * The data service's side of the remote EC maintenance requests (RemoteEcRequestDispatcher sends
 * them to a device of the file's segment): each request runs on the local maintenance client,
 * which opens the file by its volume and file id and repairs the segment at the request's offset
 * (the enqueue methods take them in the places of path, volume version and time to live, as the
 * tasks hand them on to the open and the repair call), and is answered when it ends.
 */
public class MaintenanceRpcHandler extends REMOTEECMAINTENANCEServiceSkeleton {

    /** All remote requests share one task name, so the client's task table tracks them together. */
    public static final String TASK_NAME = "RemoteEcMaintenance";

    private final MaintenanceClient client;

    public MaintenanceRpcHandler(MaintenanceClient client) {
        this.client = client;
    }

    @Override
    public void catchUpSegment(REMOTEECMAINTENANCE$CatchUpSegmentRequest request, RpcCall call) {
        client.enqueueCatchUpSegment(TASK_NAME, request.getVolumeId(), request.getFileId(), request.getSegmentOffset(),
                toObjectOrder(request.getStripeIdList()), false,
                new Reply(call, REMOTEECMAINTENANCE$CatchUpSegmentResponse.getDefaultInstance()));
    }

    @Override
    public void rebuildObject(REMOTEECMAINTENANCE$RebuildObjectRequest request, RpcCall call) {
        client.enqueueRebuildObject(TASK_NAME, request.getVolumeId(), request.getFileId(), request.getSegmentOffset(),
                (int) request.getStripeId(), request.getObjectNumber(), false,
                new Reply(call, REMOTEECMAINTENANCE$RebuildObjectResponse.getDefaultInstance()));
    }

    @Override
    public void rebuildStripes(REMOTEECMAINTENANCE$RebuildStripesRequest request, RpcCall call) {
        client.enqueueRebuildStripes(TASK_NAME, request.getVolumeId(), request.getFileId(), request.getSegmentOffset(),
                toObjectOrder(request.getStripeIdList()), false,
                new Reply(call, REMOTEECMAINTENANCE$RebuildStripesResponse.getDefaultInstance()));
    }

    @Override
    public void checkConsistency(REMOTEECMAINTENANCE$CheckConsistencyRequest request, RpcCall call) {
        client.enqueueCheckConsistency(TASK_NAME, request.getVolumeId(), request.getFileId(), request.getSegmentOffset(),
                false, new Reply(call, REMOTEECMAINTENANCE$CheckConsistencyResponse.getDefaultInstance()));
    }

    /** Names the operation; the requests carry no device, so they run on the service's executors. */
    public static ProcedureHandler forStorageTarget(StorageTarget store) {
        return (proc, body, xid, respBuilder) -> {
            respBuilder.setOperationName(new REMOTEECMAINTENANCEServiceSkeleton$Declaration().getProcName(proc));
            respBuilder.setDefaultStatus();
        };
    }

    private static List<Integer> toObjectOrder(List<Long> stripeIds) {
        List<Integer> order = new ArrayList<>(stripeIds.size());
        for (Long stripeId : stripeIds) {
            order.add(stripeId.intValue());
        }
        return order;
    }

    /** Answers the call with the empty response, or with the error the operation ended with. */
    private static final class Reply extends ResultHandler<Object, Object> {
        private final RpcCall call;
        private final Message response;

        Reply(RpcCall call, Message response) {
            this.call = call;
            this.response = response;
        }

        @Override
        public void handleResult(Object result) {
            call.sendResponse(response, null);
        }

        @Override
        public void accept(Object error) {
            call.sendErrorResponse(error instanceof RPC$RPCHeader$ErrorResponse
                    ? (RPC$RPCHeader$ErrorResponse) error
                    : error instanceof Throwable ? RpcChecks.toErrorResponse((Throwable) error)
                    : RpcChecks.internalError(String.valueOf(error)));
        }

        @Override
        public void cancel() {
            call.sendErrorResponse(RpcChecks.internalError("Canceled"));
        }
    }
}
