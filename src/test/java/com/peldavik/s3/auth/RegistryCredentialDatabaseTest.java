package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.common.access.UserConfigurationStream;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsResponse;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import org.junit.jupiter.api.Test;

/** Access keys streamed from the registry: a key's secret and owner are found by the key id. */
class RegistryCredentialDatabaseTest {

    @Test
    void findsSecretAndOwnerByAccessKeyId() {
        USERDATAMODEL$UserConfiguration alice = USERDATAMODEL$UserConfiguration.newBuilder().setId("alice")
                .addMemberOfTenantId("t1")
                .addAccessKeyCredentials(USERDATAMODEL$AccessKeyCredentials.newBuilder()
                        .setAccessKeyId("AKID").setSecretAccessKey("secret").setTenantId("t1"))
                .build();
        UserConfigurationStream stream = new UserConfigurationStream("host", null, null) {
            {
                applyStreamResponse(USERMGMT$StreamUserConfigurationsResponse.newBuilder().addUser(alice).build(), true);
            }
        };
        RegistryCredentialDatabase db = new RegistryCredentialDatabase(stream);

        assertEquals("secret", db.lookupSecret("AKID"));
        S3Principal principal = db.findUser("AKID");
        assertEquals("alice", principal.getUserName());
        S3Exception unknown = assertThrows(S3Exception.class, () -> db.lookupSecret("alice"));
        assertEquals(S3ErrorCode.InvalidAccessKeyId, unknown.getErrorCode());
    }
}
