/*
 * Feeds every byte read through a limited stream into a digest from SigningUtils.newSha256Digest
 * and, at end of stream, checks the lowercase hex result against the hash the AuthResult expects,
 * throwing PAYLOAD_MISMATCH when they differ.
 */
package com.peldavik.s3.auth;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.BinaryCodec;

import java.security.MessageDigest;

import javax.servlet.ServletInputStream;

import lombok.SneakyThrows;

public class PayloadVerifyingInputStream extends LengthLimitedInputStream {

    private final String expectedDigest;
    private final MessageDigest digest;
    private boolean verified;

    public PayloadVerifyingInputStream(ServletInputStream delegate, AuthResult authResult, long limit) {
        super(delegate, limit);
        // The check runs only when assertions are enabled, so callers must already have confirmed
        // hasVerifiableHash().
        assert(authResult.hasVerifiableHash()) : "Not a verifiable payload hash";
        this.expectedDigest = authResult.getExpectedHash();
        this.digest = SigningUtils.newSha256Digest();
    }

    @Override
    public int read() {
        int b = super.read();
        if (b == -1) {
            verifyDigest();
        } else {
            // Only real data bytes are hashed; the -1 end marker is never fed to the digest.
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int read = super.read(b, off, len);
        if (read == -1) {
            verifyDigest();
        } else {
            // read may be 0 for a zero-length request, which updates the digest with nothing.
            digest.update(b, off, read);
        }
        return read;
    }

    @SneakyThrows
    private void verifyDigest() {
        // digest() resets the MessageDigest, so a repeated end-of-stream read after success must
        // not hash again.
        if (verified) {
            return;
        }
        String actual = BinaryCodec.toHex(digest.digest()).toLowerCase();
        // equals is case-sensitive, so expectedDigest has to be lowercase hex to match.
        if (!actual.equals(expectedDigest)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Calculated payload signature (%s) does not match the expected one (%s).",
                    actual, expectedDigest);
            throw AuthErrors.PAYLOAD_MISMATCH;
        }
        verified = true;
    }
}
