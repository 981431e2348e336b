/*
 * Contract for authenticating S3 requests. supports tells whether an implementation recognizes the
 * headers and query, authenticate yields an AuthResult, resolveCredentials maps an access key and
 * region to a principal, and getDatabase exposes the backing store.
 */
package com.peldavik.s3.auth;

import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.request2.AccessRequest;
import com.peldavik.s3.request2.QueryString;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface RequestAuthenticator {

    AuthResult authenticate(HttpServletRequest request, ResourcePath resourcePath,
                            Map headers, QueryString query);

    boolean supports(Map headers, QueryString query);

    S3Principal resolveCredentials(AccessRequest accessRequest, String accessKey,
                                          String signedRegion);

    UserStore2 getDatabase();
}
