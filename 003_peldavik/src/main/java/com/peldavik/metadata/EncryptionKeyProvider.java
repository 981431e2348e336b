package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL$SegmentEncryptionKey;

/**
 * Hands out the encryption keys for the new segments of one volume's files.
 */
public class EncryptionKeyProvider {
    private final EncryptionKeyStore keyStore;
    private final ByteString volumeUuid;

    public EncryptionKeyProvider(EncryptionKeyStore keyStore, ByteString volumeUuid) {
        this.keyStore = keyStore;
        this.volumeUuid = volumeUuid;
    }

    public ByteString getVolumeUuid() {
        return volumeUuid;
    }

    /** A key for a new segment; the key store must hold the volume's master key. */
    public FILEDATAMODEL$SegmentEncryptionKey getSegmentKey() {
        keyStore.getMasterKey();
        return FILEDATAMODEL$SegmentEncryptionKey.getDefaultInstance();
    }
}
