/*
 * In-memory UserConfigurationSource for tests, keyed by user name. Helper methods register a
 * configuration and return a caller on a service identity with the UNPRIVILEGED_USER role and the
 * matching username. getUserConfiguration decodes the requested name as UTF-8 to find the entry.
 * Registering the same name again replaces the earlier configuration.
 */
package com.peldavik.common.access;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder;
import com.peldavik.rpc.SimpleRpcCaller;

import java.util.Map;

public class FakeUserConfigurationSource implements UserConfigurationSource {

    /**
     * Maps user name strings to built UserConfiguration messages; raw types force the cast in
     * getUserConfiguration.
     */
    private Map userConfigurations;

    public FakeUserConfigurationSource() {
        userConfigurations = Maps.newHashMap();
    }

    /**
     * A null tenant id leaves that list empty, and each configuration always gets one group equal
     * to the user name.
     */
    public void addUserConfiguration(String name, String adminTenantId, String memberTenantId) {
        USERDATAMODEL$UserConfiguration$Builder builder = USERDATAMODEL$UserConfiguration.newBuilder();
        if (adminTenantId != null) {
            builder.addAllAdminOfTenantId(ImmutableList.of(adminTenantId));
        }

        if (memberTenantId != null) {
            builder.addAllMemberOfTenantId(ImmutableList.of(memberTenantId));
        }

        builder.addGroup(name);

        userConfigurations.put(name, builder.build());
    }

    @Override
    public USERDATAMODEL$UserConfiguration getUserConfiguration(ByteString name) {
        // Returns null for any name never registered.
        return (USERDATAMODEL$UserConfiguration) userConfigurations.get(name.toStringUtf8());
    }

    public SimpleRpcCaller createUnprivilegedUser(String userName, String tenantId) {
        assert tenantId != null && !tenantId.isEmpty();
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        // The tenant is recorded as one the user administers, while the credentials carry the
        // UNPRIVILEGED_USER role.
        addUserConfiguration(userName, tenantId, null);

        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                        .setUsername(userName)
                        .setRole(Role.UNPRIVILEGED_USER.name())
                        .build());
    }

    public SimpleRpcCaller createRandomTenantAdminUser(String tenantId) {
        assert tenantId != null && !tenantId.isEmpty();
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        // The name depends only on the tenant, so repeated calls for one tenant share one user and
        // overwrite its configuration.
        String randomUserName = "aRandomTenantAdminFromFakeUserConfigurationSourceFor" + tenantId;
        addUserConfiguration(randomUserName, tenantId, null);

        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                        .setUsername(randomUserName)
                        .setRole(Role.UNPRIVILEGED_USER.name())
                        .build());
    }

    public SimpleRpcCaller createTenantMemberUser(String userName, String tenantId) {
        assert tenantId != null && !tenantId.isEmpty();
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        // The tenant is recorded as a membership, not as administration.
        addUserConfiguration(userName, null, tenantId);

        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                        .setUsername(userName)
                        .setRole(Role.UNPRIVILEGED_USER.name())
                        .build());
    }

    public SimpleRpcCaller createUserWithGroup(String tenantDomain, String user, String group) {
        // Registers no configuration and sets no role, unlike the other helpers.
        return new SimpleRpcCaller(
                ClientIdentity.createForServiceForTesting(),
                RPC$UserCredentials.newBuilder()
                        .setUsername(user)
                        .setTenantDomain(tenantDomain)
                        .addGroups(group)
                        .build());
    }
}
