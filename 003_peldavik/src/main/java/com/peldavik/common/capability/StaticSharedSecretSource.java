/*
 * Provides one fixed pass phrase, hashed with SHA-1, as both the signing secret and the only
 * verification secret, so capabilities check out only between services configured with the same
 * phrase.
 */
package com.peldavik.common.capability;

import com.google.common.collect.ImmutableList;
import com.google.common.hash.Hashing;
import com.peldavik.foundation.logging.Logging;

/**
 * A statically configured pass phrase used as the only shared secret.
 */
public class StaticSharedSecretSource implements SharedSecretSource {

    private final SharedSecret secret;

    public StaticSharedSecretSource(byte[] passPhrase) {
        Logging.log(Logging.LEVEL_WARN, Logging.Category.all, this, null,
                "This service uses a statically configured shared secret to sign file access capabilities."
                + " Please make sure that all services of your installation use the same shared"
                + " secret pass phrase (i.e. capability_secret=<secret>).");
        // The pass phrase is the HMAC key as is; a phrase longer than 64 bytes is hashed first by
        // SharedSecret.digest.
        this.secret = new SharedSecret(passPhrase, Hashing.sha1());
    }

    @Override
    public SharedSecret currentSecret() {
        return secret;
    }

    @Override
    public ImmutableList<SharedSecret> allSecrets() {
        // Verification tries just this one secret.
        return ImmutableList.of(secret);
    }
}
