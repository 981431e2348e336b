/*
 * Adapts a JniClient to the FileClient interface for interactive use. Files are opened by numeric
 * id with a fixed IO policy that asks for interactive RPC retries, and reads, writes and closes
 * are forwarded to the same client by file handle. The policy bytes are built once, when the class
 * loads.
 */
package com.peldavik.client;

import static com.peldavik.proto.FILEDATAMODEL$ModeOverride.DISABLE_ALWAYS;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$ImplicitLockingMode;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy;
import com.peldavik.proto.FILEDATAMODEL$LostLockBehavior;
import com.peldavik.proto.FILEDATAMODEL$PageCacheMode;
import com.peldavik.proto.FILEDATAMODEL$RpcRetryMode;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$EcParityMode;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$IoPriority;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$LockScope;
import com.peldavik.proto.JNI;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * File client that opens files with an interactive RPC retry mode.
 */
public class InteractiveFileClient extends FileClient {

    private final JniClient delegate;


    /**
     * Wraps an existing client; this class never releases it.
     */
    public InteractiveFileClient(JniClient delegate) {
        this.delegate = delegate;
    }

    public InteractiveFileClient(String[] serverAddresses, SslConfig sslSettings, String clientName,
            DIRTYPES$ServiceOrDeviceType serviceType,
            long inactiveTimeoutInMs,
            REMOTECONFIGURATION$RemoteClientConfiguration clientConfig) {
        // Builds its own client from the given connection settings.
        delegate = new JniClient(serverAddresses, sslSettings, clientName, serviceType, inactiveTimeoutInMs,
                null, false, true, true, clientConfig);
    }

    @Override
    public JNI$OpenResponse openFile(RPC$UserCredentials userCred, String volumeUuid, String localFileId,
            boolean truncateFile, long acceptVersion) {
        // Flags are 513 when truncating and 0 otherwise. localFileId must be a decimal number, or
        // Long.parseLong throws NumberFormatException before any call is made.
        int flags = truncateFile ? 513 : 0;
        // Opens through this overlay with its underlays and passes the interactive policy bytes
        // defined below.
        return delegate.openFileByIdWithOffset(userCred, volumeUuid, Long.parseLong(localFileId),
                flags, acceptVersion, true, true, defaultIoPolicy,
                false,
                MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode.THIS_OVERLAY_WITH_UNDERLAYS);
    }

    @Override
    public void closeFile(RPC$UserCredentials userCred, long fileHandle) {
        delegate.closeFile(userCred, fileHandle);
    }

    @Override
    public void readIntoBuffer(long fileHandle, ReusableBuffer buffer, long offset, int length) {
        delegate.readFile(fileHandle, buffer, offset, length);
    }
    @Override
    public void writeFromBuffer(long fileHandle, long offset, ReusableBuffer buffer) {
        // Unlike readIntoBuffer, which hands over the ReusableBuffer itself, writing passes the
        // underlying buffer from getBuffer().
        delegate.writeFile(fileHandle, offset, buffer.getBuffer());
    }

    @Override
    public boolean isReady() {
        // Always reports ready, because the client is built in the constructor.
        return true;
    }

    /**
     * Identical to MaintenanceClient.maintenanceIoPolicy except for RETRY_INTERACTIVE retries, a
     * priority override of -3 rather than -2, and STRONG required EC parities. Checksums are
     * computed and verified on both client and server, and the page cache is always flushed.
     */
    private static final byte[] defaultIoPolicy = FILEDATAMODEL$IoPolicy.newBuilder()
            .setSyncWrites(DISABLE_ALWAYS)
            .setDirectIo(DISABLE_ALWAYS)
            .setEnableClientChecksumComputationBeforeWrite(true)
            .setEnableClientChecksumVerificationAfterRead(true)
            .setEnableServerChecksumComputationBeforeWrite(true)
            .setEnableServerChecksumVerificationAfterRead(true)
            .setLostLockBehavior(FILEDATAMODEL$LostLockBehavior.LOST_LOCK_IO_ERROR)
            .setImplicitLockingMode(FILEDATAMODEL$ImplicitLockingMode.NO_LOCKING)
            .setEnableDirectWritebacks(false)
            .setNotifyDataserviceOnClose(true)
            .setKeepPageCacheMode(FILEDATAMODEL$PageCacheMode.FLUSH_ALWAYS)
            .setRpcRetryMode(FILEDATAMODEL$RpcRetryMode.RETRY_INTERACTIVE)
            .setEcRequiredParities(FILEDATAMODEL$IoPolicy$EcParityMode.STRONG)
            .setLockScope(FILEDATAMODEL$IoPolicy$LockScope.GLOBAL)
            .setIoPriority(FILEDATAMODEL$IoPolicy$IoPriority.NORMAL_PRIORITY)
            .setIoPriorityOverride(-3)
            .setDeferWritebackAfterCloseUpToS(0).build().toByteArray();

}
