/*
 * Keeps the shared signing secrets as one record under a fixed key and rotates that record lazily,
 * only when it is read. getSecrets first checks the stored record without a transaction and
 * returns it at once if it is not due. Otherwise it repeats the check inside a transaction, keeps
 * the still-recent secrets, appends one fresh random secret and commits. The same `now` is used
 * for both checks, for the retention cut-off and for the new secret's timestamp, so a record just
 * rotated is not due again until a full period has passed.
 */
package com.peldavik.registry.database.dao;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRDATAMODEL$SharedSecrets;
import com.peldavik.proto.DIRDATAMODEL$SharedSecrets$Builder;
import com.peldavik.proto.DIRDATAMODEL$SharedSecrets$HashFunction;
import com.peldavik.proto.DIRDATAMODEL$SharedSecrets$SharedSecret;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * The secrets the services share to sign capabilities, one record. A new secret is created when
 * the newest one is older than the rotation period; secrets older than twice that are dropped.
 */
public class SecretStore {
    /**
     * Both the rotation test (one period) and the retention window (two periods) are derived from
     * this constant through getInMs, so changing it moves both together.
     */
    public static final TimeConstant rotationPeriod =
            new TimeConstant("registry.sharedSecret.rotationPeriod", 7L, TimeUnit.DAYS);
    /**
     * The only row key this class uses: the whole secret list lives in this one record.
     */
    static final String KEY = "secrets";
    /**
     * Each generated secret is 32 random bytes, that is 256 bits.
     */
    private static final int SECRET_BYTES = 32;

    private final Table table;
    private final SecureRandom random = new SecureRandom();

    public SecretStore(Table table) {
        this.table = table;
    }

    /** The current secrets, rotated first if due. */
    public DIRDATAMODEL$SharedSecrets getSecrets() {
        long now = TimeSync.getMillis();
        DIRDATAMODEL$SharedSecrets secrets = (DIRDATAMODEL$SharedSecrets) table.get(KEY);
        // Fast path: a present record that is not due is returned without opening a transaction.
        if (secrets != null && !needsRotation(secrets, now)) {
            return secrets;
        }
        // The try-with-resources closes the transaction on every exit, including the early return
        // and any exception before commit.
        try (DatabaseTransaction txn = table.beginTransaction()) {
            secrets = (DIRDATAMODEL$SharedSecrets) table.get(KEY, txn);
            // The check is repeated against the transaction's read, so a rotation that another
            // caller has made since the first read is returned instead of adding another secret.
            if (secrets != null && !needsRotation(secrets, now)) {
                return secrets;
            }
            DIRDATAMODEL$SharedSecrets$Builder rotated = DIRDATAMODEL$SharedSecrets.newBuilder();
            if (secrets != null) {
                for (DIRDATAMODEL$SharedSecrets$SharedSecret secret : secrets.getSharedSecretList()) {
                    // Keeps secrets younger than twice the period. With 7 days, a secret 10 days
                    // old stays (10 < 14), and one exactly 14 days old is dropped because the test
                    // is strict.
                    if (now - secret.getCreatedGlobalTimestampMs() < 2 * rotationPeriod.getInMs()) {
                        rotated.addSharedSecret(secret);
                    }
                }
            }
            // The new secret is appended after the kept ones, so it is last in the list.
            byte[] bytes = new byte[SECRET_BYTES];
            random.nextBytes(bytes);
            rotated.addSharedSecret(DIRDATAMODEL$SharedSecrets$SharedSecret.newBuilder()
                    .setSharedSecret(ByteString.copyFrom(bytes))
                    .setCreatedGlobalTimestampMs(now)
                    .setHashFunction(DIRDATAMODEL$SharedSecrets$HashFunction.SHA2));
            secrets = rotated.build();
            table.put(KEY, secrets, txn);
            txn.commit();
            return secrets;
        }
    }

    /**
     * Due when the newest creation time is at least one period old. An empty list leaves newest at
     * 0, which makes any real clock value due. A newest secret 6 days old gives false; one exactly
     * 7 days old gives true because of the >=.
     */
    private static boolean needsRotation(DIRDATAMODEL$SharedSecrets secrets, long now) {
        long newest = 0;
        for (DIRDATAMODEL$SharedSecrets$SharedSecret secret : secrets.getSharedSecretList()) {
            newest = Math.max(newest, secret.getCreatedGlobalTimestampMs());
        }
        return now - newest >= rotationPeriod.getInMs();
    }
}
