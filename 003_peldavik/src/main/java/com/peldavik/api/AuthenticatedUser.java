package com.peldavik.api;

import com.peldavik.proto.MGMTAPI$UserDatabase;
import com.peldavik.proto.MGMTAPI$UserRole;
import com.peldavik.proto.RPC$UserCredentials;

import java.io.Serializable;

/**
 * User that has logged in to the API.
 */
public class AuthenticatedUser implements Serializable {

    /**
     * Keep unchanged while the serialized form stays compatible. Changing it makes previously
     * serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 6229304044256137892L;

    /**
     * Login user name
     */
    private final String loginUserName;

    /**
     * Login domain
     */
    private final String loginDomainName;

    /**
     * Role for which the user is allowed to authenticate
     */
    private final MGMTAPI$UserRole allowedUserRole;

    /**
     * Credentials of the user
     */
    private final RPC$UserCredentials userCredentials;

    /**
     * The user database the user was authenticated against
     */
    private final MGMTAPI$UserDatabase userDatabase;

    /**
     * No argument is checked. Nulls are stored and returned exactly as given, and all fields are
     * final, so values never change after construction.
     */
    public AuthenticatedUser(String loginUserName, String loginDomainName,
            RPC$UserCredentials userCredentials, MGMTAPI$UserRole allowedUserRole,
            MGMTAPI$UserDatabase userDatabase) {
        this.loginUserName = loginUserName;
        this.loginDomainName = loginDomainName;
        this.userCredentials = userCredentials;
        this.allowedUserRole = allowedUserRole;
        this.userDatabase = userDatabase;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public String getLoginDomainName() {
        return loginDomainName;
    }

    public MGMTAPI$UserRole getAllowedUserRole() {
        return allowedUserRole;
    }

    public RPC$UserCredentials getUserCredentials() {
        return userCredentials;
    }

    /**
     * Returns the database the user was authenticated against.
     */
    public MGMTAPI$UserDatabase getCurrentUserDatabase() {
        return userDatabase;
    }
}
