package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.common.access.UserConfigurationStream;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL$AccessKeyType;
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

    @Test
    void aGrantByEmailResolvesTheTenantOfAUserWithSeveralKeys() {
        // bob: two data keys in t1 and a management key; carol: one data key each in t1 and t2
        USERDATAMODEL$UserConfiguration bob = USERDATAMODEL$UserConfiguration.newBuilder().setId("bob")
                .setEmail("bob@example.com").addMemberOfTenantId("t1")
                .addAccessKeyCredentials(USERDATAMODEL$AccessKeyCredentials.newBuilder()
                        .setAccessKeyId("BOB1").setTenantId("t1").setType(USERDATAMODEL$AccessKeyType.DATA_ACCESS_KEY))
                .addAccessKeyCredentials(USERDATAMODEL$AccessKeyCredentials.newBuilder()
                        .setAccessKeyId("BOB2").setTenantId("t1").setType(USERDATAMODEL$AccessKeyType.DATA_ACCESS_KEY))
                .addAccessKeyCredentials(USERDATAMODEL$AccessKeyCredentials.newBuilder()
                        .setAccessKeyId("BOBM").setType(USERDATAMODEL$AccessKeyType.MANAGEMENT_ACCESS_KEY))
                .build();
        USERDATAMODEL$UserConfiguration carol = USERDATAMODEL$UserConfiguration.newBuilder().setId("carol")
                .setEmail("carol@example.com").addMemberOfTenantId("t1").addMemberOfTenantId("t2")
                .addAccessKeyCredentials(USERDATAMODEL$AccessKeyCredentials.newBuilder()
                        .setAccessKeyId("CAROL1").setTenantId("t1").setType(USERDATAMODEL$AccessKeyType.DATA_ACCESS_KEY))
                .addAccessKeyCredentials(USERDATAMODEL$AccessKeyCredentials.newBuilder()
                        .setAccessKeyId("CAROL2").setTenantId("t2").setType(USERDATAMODEL$AccessKeyType.DATA_ACCESS_KEY))
                .build();
        UserConfigurationStream stream = new UserConfigurationStream("host", null, null) {
            {
                applyStreamResponse(USERMGMT$StreamUserConfigurationsResponse.newBuilder()
                        .addUser(bob).addUser(carol).build(), true);
            }
        };
        RegistryCredentialDatabase db = new RegistryCredentialDatabase(stream);

        assertEquals("t1", db.lookupUserName("bob@example.com"));
        S3Exception twoTenants = assertThrows(S3Exception.class, () -> db.lookupUserName("carol@example.com"));
        assertEquals(S3ErrorCode.AmbiguousGrantByEmailAddress, twoTenants.getErrorCode());
    }
}
