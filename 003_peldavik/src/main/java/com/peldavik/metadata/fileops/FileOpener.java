/*
 * Opens a file by passing a create-or-open request to the MetadataLowLevelService it was built
 * with and waiting for the reply, then stamps the response with one fixed I/O policy. The request
 * starts from a shared template and gains the session's volume and the file id. It is handed to
 * the service together with an RpcCall2 created for a loopback address, and the calling thread
 * blocks until the call completes.
 */
package com.peldavik.metadata.fileops;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.MetadataLowLevelService;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.FILEDATAMODEL$ImplicitLockingMode;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$IoPriority;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$LockScope;
import com.peldavik.proto.FILEDATAMODEL$LostLockBehavior;
import com.peldavik.proto.FILEDATAMODEL$ModeOverride;
import com.peldavik.proto.FILEDATAMODEL$PageCacheMode;
import com.peldavik.proto.FILEDATAMODEL$RpcRetryMode;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.rpc.RpcCall2;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class FileOpener {
    private final MetadataLowLevelService service;

    private static final InetSocketAddress LOOPBACK_ADDRESS =
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999);

    /**
     * Template shared by every call. Protobuf messages are immutable, so openFile copies it with
     * toBuilder and adds the volume and file id for each call.
     */
    private static final MRCLOWLEVEL$CreateOrOpenRequest OPEN_REQUEST =
            MRCLOWLEVEL$CreateOrOpenRequest.newBuilder().setFlags(2)
                    .setNoEncryptionKeys(true)
                    .setNoAtimeUpdate(true)
                    .build();

    /**
     * Policy attached to every response from openFile. Checksums are computed and verified on both
     * client and server, synchronous writes and direct I/O are always disabled, and no implicit
     * locking is used. A lost lock becomes an I/O error, and the page cache is always flushed.
     */
    private static final FILEDATAMODEL$IoPolicy IO_POLICY =
            FILEDATAMODEL$IoPolicy.newBuilder()
                    .setSyncWrites(
                            FILEDATAMODEL$ModeOverride.DISABLE_ALWAYS)
                    .setDirectIo(FILEDATAMODEL$ModeOverride.DISABLE_ALWAYS)
                    .setEnableClientChecksumComputationBeforeWrite(true)
                    .setEnableClientChecksumVerificationAfterRead(true)
                    .setEnableServerChecksumComputationBeforeWrite(true)
                    .setEnableServerChecksumVerificationAfterRead(true)
                    .setLostLockBehavior(FILEDATAMODEL$LostLockBehavior.LOST_LOCK_IO_ERROR)
                    .setImplicitLockingMode(
                            FILEDATAMODEL$ImplicitLockingMode.NO_LOCKING
                    )
                    .setEnableDirectWritebacks(false)
                    .setNotifyDataserviceOnClose(true)
                    .setKeepPageCacheMode(FILEDATAMODEL$PageCacheMode.FLUSH_ALWAYS)
                    .setRpcRetryMode(FILEDATAMODEL$RpcRetryMode.RETRY_MAINTENANCE)
                    .setLockScope(FILEDATAMODEL$IoPolicy$LockScope.GLOBAL)
                    .setIoPriority(FILEDATAMODEL$IoPolicy$IoPriority.NORMAL_PRIORITY)
                    .setIoPriorityOverride(-2)
                    .setDeferWritebackAfterCloseUpToS(0)
                    .build();

    public FileOpener(MetadataLowLevelService service){
        this.service = service;
    }

    public MRCLOWLEVEL$openResponse openFile(long fileId, MetadataSession session)
            throws ErrorResponseException {
        MRCLOWLEVEL$CreateOrOpenRequest openRequest = OPEN_REQUEST.toBuilder()
                .setVolumeUuidBytes(session.getVolumeName())
                .setOpenFileId(fileId)
                .build();

        RpcCall2<MRCLOWLEVEL$CreateOrOpenRequest, MRCLOWLEVEL$openResponse> rpcCall =
                RpcCall2.create(LOOPBACK_ADDRESS);
        service.createOrOpen(openRequest, rpcCall);

        MRCLOWLEVEL$openResponse response;
        try {
            // Blocks until the service completes the call. An interrupt restores the thread's
            // interrupt flag before being rethrown as ErrorResponseException, so callers can still
            // see it.
            response = rpcCall.waitForResult();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(e);
        }

        FILEDATAMODEL$IoPolicy ioPolicy = IO_POLICY;

        // Whatever effective policy the service returned is replaced by IO_POLICY.
        response = response.toBuilder()
                .setEffectiveIoPolicy(ioPolicy)
                .build();
        return response;
    }
}
