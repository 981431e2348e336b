package com.peldavik.registry.auth;

import com.peldavik.proto.USERMGMT$AuthenticateRequest;

/**
 * A directory users authenticate against: the internal user database, an LDAP server, Keystone or
 * an OpenID Connect provider. A failed authentication throws AccessDeniedException.
 */
public interface DirectoryProvider {
    AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest request);

    /** A readable summary of the directory's configuration. */
    String getConfiguration();

    String getName();

    String getDirectoryId();
}
