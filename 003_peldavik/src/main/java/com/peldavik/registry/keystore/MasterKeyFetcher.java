/*
 * Fetches the master key from the registry replicas over RPC and installs it in the shared
 * MasterKeyHolder. run() builds a keystore client, passing itself because it is also the
 * ErrorHandler, and sends an asynchronous GetMasterKey request whose completion arrives in
 * onResponse. When replicas fail, mergeErrors folds their error headers into one: KEYSTORE_LOCKED
 * if every one reported it, RETRY otherwise. onResponse installs the key on success and stops when
 * the call fails with KEYSTORE_LOCKED. For other failures it asks RegistryStartup to schedule
 * another attempt, so the retry loop runs through registry.scheduleUnlockRetry rather than in this
 * class.
 */
package com.peldavik.registry.keystore;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.KEYSTORE$GetMasterKeyRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeyResponse;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.ErrorHandler;

import java.util.Collection;

/**
 * Tries to acquire the master key from the registry replicas.
 * On successful acquisition the master key is installed in the key holder.
 */
public class MasterKeyFetcher implements RpcListener, ErrorHandler, Runnable {
    private final RegistryStartup registry;
    private final MasterKeyHolder keyHolder;

    public MasterKeyFetcher(RegistryStartup registry, MasterKeyHolder keyHolder) {
        this.registry = registry;
        this.keyHolder = keyHolder;
    }

    @Override
    public void run() {
        try {
            // createKeystoreClient receives this object, whose mergeErrors combines the failures
            // of the individual replicas into one header.
            KEYSTOREServiceClient client = registry.createKeystoreClient(this);
            if (client == null) {
                // No registry available: retry later.
                retryUnlock();
                return;
            }
            // The default GetMasterKeyResponse instance serves as the response prototype; the
            // listener is set before getMasterKey is sent so the completion reaches onResponse.
            RpcControl control = RpcControl.create(KEYSTORE$GetMasterKeyResponse.getDefaultInstance());
            control.setListener(this);
            client.getMasterKey(KEYSTORE$GetMasterKeyRequest.getDefaultInstance(), control);
        } catch (ErrorResponseException e) {
            // These errors are thrown synchronously by the call. UNKNOWN_RPC_TARGET means the
            // registry is not ready yet, so it is logged only at debug level. Both branches retry.
            if (e.getErrorType() == RPC$ErrorType.UNKNOWN_RPC_TARGET) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Registry not ready. Cannot unlock key store. Retrying. (%s)", e.getMessage());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Key store unlock received an error while trying to get the master key. Retrying.  (%s)", e.getMessage());
            }
            retryUnlock();
        } catch (Throwable t) {
            // Any other throwable, Errors included, ends this attempt without scheduling a retry;
            // the next unlock notification starts a new one.
            Logging.logError(Logging.LEVEL_WARN, this, "Key store unlock failed with an unexpected error. Giving up until next unlock notification.", t);
        }
    }

    /**
     * Retries are never run inline here; RegistryStartup does the scheduling, so every retrying
     * failure path delegates to it.
     */
    private void retryUnlock() {
        registry.scheduleUnlockRetry();
    }

    /**
     * Called with the error headers of the replicas that failed. It counts the KEYSTORE_LOCKED
     * ones, keeps the last header's other fields and replaces only its error response. An empty
     * collection makes Iterables.getLast throw NoSuchElementException before any branch is chosen.
     */
    @Override
    public RPC$RPCHeader mergeErrors(Collection targets, Collection errorMessages, Collection errors) {
        int keystoreLockedCount = 0;
        for (RPC$RPCHeader errorHeader : (Collection<RPC$RPCHeader>) errors) {
            if (errorHeader.getErrorResponse().getErrorType() == RPC$ErrorType.KEYSTORE_LOCKED) {
                ++keystoreLockedCount;
            }
        }

        // Only a unanimous result gives KEYSTORE_LOCKED: three locked out of three stays locked,
        // while two out of three becomes RETRY.
        boolean allKeystoreLocked = keystoreLockedCount == errors.size();
        RPC$RPCHeader bestHeader = (RPC$RPCHeader) Iterables.getLast(errors);
        if (allKeystoreLocked) {
            RPC$RPCHeader$ErrorResponse response = RPC$RPCHeader$ErrorResponse.newBuilder()
                    .setErrorType(RPC$ErrorType.KEYSTORE_LOCKED)
                    .setErrorMessage("All key stores locked")
                    .build();
            return bestHeader.toBuilder().setErrorResponse(response).build();
        }

        // Not all key stores are locked: signal a RETRY with the collected error types and messages.
        StringBuilder stringBuilder = new StringBuilder();
        // Example: types KEYSTORE_LOCKED and UNKNOWN_RPC_TARGET with messages "a" and null give
        // "All keystores responded with errors: types=KEYSTORE_LOCKED, UNKNOWN_RPC_TARGET
        // messages=a, ?".
        stringBuilder.append("All keystores responded with errors: types=");
        for (RPC$RPCHeader header : (Collection<RPC$RPCHeader>) errors) {
            stringBuilder.append(header.getErrorResponse().getErrorType().name()).append(", ");
        }
        if (errors.size() > 0) {
            // Drops the trailing ", " left after the last type name.
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }
        stringBuilder.append(" messages=").append(Joiner.on(", ").useForNull("?").join(errorMessages));
        RPC$RPCHeader$ErrorResponse response = RPC$RPCHeader$ErrorResponse.newBuilder()
                .setErrorType(RPC$ErrorType.RETRY)
                .setErrorMessage(stringBuilder.toString())
                .build();
        return bestHeader.toBuilder().setErrorResponse(response).build();
    }

    /**
     * Runs when the asynchronous getMasterKey completes. control.get() either returns the response
     * or throws the call's failure.
     */
    @Override
    public void onResponse(RpcControl control) {
        try {
            KEYSTORE$GetMasterKeyResponse response = (KEYSTORE$GetMasterKeyResponse) control.get();
            // A missing or empty key fails these checks with IllegalArgumentException. That
            // exception falls into the non-PBRPC branch below and is retried.
            Preconditions.checkArgument(response.hasMasterKey());
            Preconditions.checkArgument(!response.getMasterKey().isEmpty());
            // installKeyBytes returns false when a key is already installed, so a second
            // successful fetch keeps the first key and logs nothing.
            if (keyHolder.installKeyBytes(response.getMasterKey().toByteArray())) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Key store unlocked with key from registry replicas. Unlock successfully finished");
            }
            assert keyHolder.isUnlocked();
            // Do not retry.
        } catch (Exception exception) {
            // get() throws the call's PBRPCException without declaring it.
            if (!(exception instanceof PBRPCException)) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Key manager unlock received an unexpected exception. Retrying (%s)", exception);
                retryUnlock();
                return;
            }
            PBRPCException e = (PBRPCException) exception;
            // KEYSTORE_LOCKED is the type mergeErrors builds when every replica reported a locked
            // key store. Retrying cannot help then, so the loop ends. Any other type, RETRY
            // included, schedules another attempt.
            if (e.getErrorType() == RPC$ErrorType.KEYSTORE_LOCKED) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "All key stores locked. Assuming cluster is locked. Stopping unlock (%s)", e);
                // Do not retry.
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Key manager unlock received an RPC error. Retrying (%s)", e);
                retryUnlock();
            }
        }
    }
}
