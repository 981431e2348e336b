package com.peldavik.registry.auth;

import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT$AuthenticateResponse;
import com.peldavik.proto.USERMGMT$AuthenticateResponse$Builder;
import com.peldavik.proto.USERMGMT$TestConfigurationWithUserResponse;
import com.peldavik.proto.USERMGMT$UserDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A user a directory accepted: the resolved user id, tenants, groups, management role (null for
 * none) and the directory that vouched for the user.
 */
public class AuthenticatedUser {
    private final String userId;
    private final List<String> tenantIds;
    private final List<String> groups;
    private final USERDATAMODEL$UserRole role;
    private final USERMGMT$UserDatabase userDatabase;

    @SuppressWarnings("unchecked")
    public AuthenticatedUser(String userId, List tenantIds, List groups, USERDATAMODEL$UserRole role,
            USERMGMT$UserDatabase userDatabase) {
        this.userId = userId;
        this.tenantIds = new ArrayList<>(tenantIds);
        this.groups = new ArrayList<>(groups);
        this.role = role;
        this.userDatabase = userDatabase;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getTenantIds() {
        return tenantIds;
    }

    public List<String> getGroups() {
        return groups;
    }

    public USERDATAMODEL$UserRole getRole() {
        return role;
    }

    /** The answer to an authentication request; a user without role is an unprivileged user. */
    public USERMGMT$AuthenticateResponse build() {
        USERMGMT$AuthenticateResponse$Builder response = USERMGMT$AuthenticateResponse.newBuilder()
                .setResolvedUserId(userId)
                .setUserRole(role != null ? role : USERDATAMODEL$UserRole.UNPRIVILEGED_USER);
        if (userDatabase != null) {
            response.setCurrentUserDatabase(userDatabase);
        }
        return response.build();
    }

    /** The answer to a configuration test with this user. */
    public USERMGMT$TestConfigurationWithUserResponse buildResponse() {
        return USERMGMT$TestConfigurationWithUserResponse.newBuilder()
                .setUser(userId)
                .setUserRole(role != null ? role : USERDATAMODEL$UserRole.UNPRIVILEGED_USER)
                .build();
    }
}
