package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.KEYSTORE$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataRequest;
import com.peldavik.proto.KEYSTORE$GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusResponse;
import com.peldavik.proto.KEYSTORE$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeyRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.KEYSTORE$RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeyResponse;
import com.peldavik.proto.KEYSTORE$RemoveKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTOREServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.keystore.KeyManager;
import com.peldavik.rpc.RpcCall;

/**
 * The key store RPC service. The master key goes to trusted services only, and only while the
 * key store is unlocked. The slot and volume key operations cannot be served: their request and
 * response messages carry no fields in this schema, so they answer NOT_IMPLEMENTED after the
 * permission check.
 */
public class KeystoreService extends KEYSTOREServiceSkeleton {
    private final RegistryDatabase database;
    private final KeyManager keyManager;
    private final RpcAccessControl accessControl;

    public KeystoreService(RegistryDatabase database, KeyManager keyManager,
            RpcAccessControl accessControl) {
        this.database = database;
        this.keyManager = keyManager;
        this.accessControl = accessControl;
    }

    @Override
    public void getMasterKey(KEYSTORE$GetMasterKeyRequest request, RpcCall call)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(call);
        byte[] key = keyManager.getMasterKey();
        call.sendResponse(KEYSTORE$GetMasterKeyResponse.newBuilder()
                .setMasterKey(ByteString.copyFrom(key)).build(), null);
    }

    @Override
    public void getEncryptStatus(KEYSTORE$GetEncryptStatusRequest request, RpcCall call)
            throws ErrorResponseException {
        accessControl.getAccessContext(call).checkPermission(Permission.KEYSTORE_GET_STATUS);
        database.checkReady();
        call.sendResponse(KEYSTORE$GetEncryptStatusResponse.getDefaultInstance(), null);
    }

    @Override
    public void createMasterKeystoreSlot(KEYSTORE$CreateMasterKeystoreSlotRequest request,
            RpcCall call) throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_MANAGE, "createMasterKeystoreSlot");
    }

    @Override
    public void createNewUserKeystoreSlot(KEYSTORE$CreateNewUserKeystoreSlotRequest request,
            RpcCall call) throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_MANAGE, "createNewUserKeystoreSlot");
    }

    @Override
    public void removeKeystoreSlot(KEYSTORE$RemoveKeystoreSlotRequest request, RpcCall call)
            throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_MANAGE, "removeKeystoreSlot");
    }

    @Override
    public void unlockMasterKeystoreSlot(KEYSTORE$UnlockMasterKeystoreSlotRequest request,
            RpcCall call) throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_UNLOCK_MASTER, "unlockMasterKeystoreSlot");
    }

    @Override
    public void getDefaultKeyStoreSlotParams(KEYSTORE$GetDefaultKeyStoreSlotParamsRequest request,
            RpcCall call) throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_GET, "getDefaultKeyStoreSlotParams");
    }

    @Override
    public void getKeyStoreSlotWithoutHash(KEYSTORE$GetKeyStoreSlotWithoutHashRequest request,
            RpcCall call) throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_GET, "getKeyStoreSlotWithoutHash");
    }

    @Override
    public void getAddKeySlotData(KEYSTORE$GetAddKeySlotDataRequest request, RpcCall call)
            throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_MANAGE, "getAddKeySlotData");
    }

    @Override
    public void setEncryptedVolumeKey(KEYSTORE$SetEncryptedVolumeKeyRequest request, RpcCall call)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(call);
        notServed(call, null, "setEncryptedVolumeKey");
    }

    @Override
    public void getEncryptedVolumeKeys(KEYSTORE$GetEncryptedVolumeKeyRequest request, RpcCall call)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(call);
        notServed(call, null, "getEncryptedVolumeKeys");
    }

    @Override
    public void getMasterKeystoreSlots(KEYSTORE$GetMasterKeystoreSlotsRequest request, RpcCall call)
            throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_GET, "getMasterKeystoreSlots");
    }

    @Override
    public void removeMasterKeystoreSlot(KEYSTORE$RemoveMasterKeystoreSlotRequest request, RpcCall call)
            throws ErrorResponseException {
        notServed(call, Permission.KEYSTORE_MANAGE, "removeMasterKeystoreSlot");
    }

    private void notServed(RpcCall call, Permission permission, String operation)
            throws ErrorResponseException {
        if (permission != null) {
            accessControl.getAccessContext(call).checkPermission(permission);
        }
        database.checkReady();
        keyManager.checkUnlocked();
        throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                "Key store operation %s is not available", operation);
    }
}
