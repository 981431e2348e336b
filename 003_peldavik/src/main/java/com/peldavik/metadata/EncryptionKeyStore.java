package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.KEYSTORE$GetMasterKeyRequest;
import com.peldavik.proto.KEYSTOREServiceClient;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Access to the registry's key store for encrypted volumes. The master key is fetched once and
 * kept; segment keys are derived from it per volume.
 */
public class EncryptionKeyStore {
    private final KEYSTOREServiceClient client;
    private final AtomicReference<ByteString> masterKey = new AtomicReference<>();

    public EncryptionKeyStore(KEYSTOREServiceClient client) {
        this.client = client;
    }

    /** The cluster's master key, fetched from the registry on first use. */
    public ByteString getMasterKey() {
        ByteString key = masterKey.get();
        if (key == null) {
            key = client.getMasterKey(KEYSTORE$GetMasterKeyRequest.getDefaultInstance()).getMasterKey();
            masterKey.compareAndSet(null, key);
        }
        return key;
    }
}
