/*
 * Serves the stored shared secrets to callers that pass the services-only check. Each stored
 * secret becomes one response entry carrying the secret, its hash function and a best-before time
 * computed from its creation timestamp. Entries follow the store's list order.
 */
package com.peldavik.registry.secret;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$SharedSecrets$SharedSecret;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretRequest;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse$Builder;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse$HashFunction;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse$SharedSecret;
import com.peldavik.proto.SHAREDSECRETServiceSkeleton;
import com.peldavik.registry.database.dao.SecretStore;
import com.peldavik.rpc.RpcCall;

/**
 * Hands the shared secrets to the services, which sign and check capabilities with them. Each
 * secret is good until twice the rotation period after its creation.
 */
public class SharedSecretService extends SHAREDSECRETServiceSkeleton {
    private final SecretStore store;

    public SharedSecretService(SecretStore store) {
        this.store = store;
    }

    @Override
    public void getSharedSecret(SHAREDSECRET$GetSharedSecretRequest request, RpcCall call)
            throws ErrorResponseException {
        // The check runs before the store is read, so a refused caller never causes a store
        // access.
        ServiceAccessControl.allowOnlyServices(call);
        SHAREDSECRET$GetSharedSecretResponse$Builder response = SHAREDSECRET$GetSharedSecretResponse.newBuilder();
        // The hash function is converted by its number between the two protobuf enums, so both
        // enums must give the same number to the same function. For example, a secret created at
        // global time 1,000,000 ms with a rotation period of 3,600,000 ms gets a best-before time
        // of 1,000,000 + 7,200,000 = 8,200,000 ms.
        for (DIRDATAMODEL$SharedSecrets$SharedSecret secret : store.getSecrets().getSharedSecretList()) {
            response.addSharedSecret(SHAREDSECRET$GetSharedSecretResponse$SharedSecret.newBuilder()
                    .setSecret(secret.getSharedSecret())
                    .setHashFunction(SHAREDSECRET$GetSharedSecretResponse$HashFunction.forNumber(
                            secret.getHashFunction().getNumber()))
                    .setGlobalBestBeforeTimestampMs(secret.getCreatedGlobalTimestampMs()
                            + 2 * SecretStore.rotationPeriod.getInMs()));
        }
        call.sendResponse(response.build(), null);
    }
}
