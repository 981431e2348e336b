package com.peldavik.common.capability;

import com.google.common.collect.ImmutableList;

/**
 * Implementers of this interface hand out the secrets used to sign and verify file access
 * capabilities.
 */
public interface SharedSecretSource {

    /**
     * @return the secret to sign new capabilities with
     */
    SharedSecret currentSecret();

    /**
     * @return all known secrets, used to verify signatures.
     */
    ImmutableList<SharedSecret> allSecrets();
}
