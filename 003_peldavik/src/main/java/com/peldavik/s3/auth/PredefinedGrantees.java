/*
 * Shared grantees for three well-known group URIs, plus a REQUESTING_USER placeholder that
 * CannedAcl replaces with the caller's ID grantee. Each URI is read from its StringConstant once,
 * when the class initializes.
 */
package com.peldavik.s3.auth;

import com.peldavik.constants.StringConstant;

public class PredefinedGrantees {
    private static final StringConstant ALL_USERS_URI = new StringConstant(
            "peldavik.s3.groups.all_users",
            "http://acs.amazonaws.com/groups/global/AllUsers");

    private static final StringConstant AUTHENTICATED_USERS_URI = new StringConstant(
            "peldavik.s3.groups.authenticated_users",
            "http://acs.amazonaws.com/groups/global/AuthenticatedUsers");

    private static final StringConstant LOG_DELIVERY_URI = new StringConstant(
            "peldavik.s3.groups.log_delivery",
            "http://acs.amazonaws.com/groups/s3/LogDelivery");

    public static final Grantee ALL_USERS = new Grantee(GranteeType.URI, ALL_USERS_URI.get());
    public static final Grantee AUTHENTICATED_USERS = new Grantee(GranteeType.URI, AUTHENTICATED_USERS_URI.get());
    public static final Grantee LOG_DELIVERY = new Grantee(GranteeType.URI, LOG_DELIVERY_URI.get());
    /**
     * Built with the one-argument constructor, so it has no value; Grantee's getters assert that
     * they are not called on this type.
     */
    public static final Grantee REQUESTING_USER = new Grantee(GranteeType.REQUESTING_USER);

    /**
     * Separates the POSIX part from the value in a grantee's qualified value.
     */
    public static final String PATH_SEPARATOR = "/";
}
