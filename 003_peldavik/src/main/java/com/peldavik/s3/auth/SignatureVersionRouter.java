/*
 * Picks the SigV2 or SigV4 authenticator for each request; both share one credential store.
 * authenticate uses the first authenticator whose supports() accepts the request, and falls back
 * to an anonymous result when none does. resolveCredentials dispatches on the request's signature
 * version instead and stamps the request time before delegating.
 */
package com.peldavik.s3.auth;

import com.google.common.collect.ImmutableMap;
import com.peldavik.foundation.TimeSync;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.request2.AccessRequest;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public class SignatureVersionRouter implements RequestAuthenticator {

    private final UserStore2 credentialDatabase;
    private final ImmutableMap routers;

    public SignatureVersionRouter(UserStore2 credentialDatabase) {
        this.credentialDatabase = credentialDatabase;
        // ImmutableMap keeps insertion order, so V2 is tried before V4.
        this.routers = ImmutableMap.of(SignatureVersion.V2, new SignatureAuthenticator(credentialDatabase),
                SignatureVersion.V4, new AwsV4Authenticator(credentialDatabase));
    }

    @Override
    public AuthResult authenticate(HttpServletRequest request, ResourcePath resourcePath,
                                   Map headers, QueryString query) {

        // When both authenticators support a request, the V2 one handles it.
        for (Object authenticator : routers.values()) {
            RequestAuthenticator auth = (RequestAuthenticator)authenticator;
            if (!auth.supports(headers, query)) {
                continue;
            }
            return auth.authenticate(request, resourcePath, headers, query);
        }
        // Requests that no authenticator recognizes are not rejected here; they continue as
        // anonymous.
        return AuthResult.anonymous();
    }

    @Override
    public boolean supports(Map headers, QueryString query) {
        for (Object authenticator : routers.values()) {
            RequestAuthenticator auth = (RequestAuthenticator) authenticator;
            if (auth.supports(headers, query)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SneakyThrows
    public S3Principal resolveCredentials(AccessRequest accessRequest, String accessKey,
                                          String signedRegion) {
        // Any signature version without an entry in the map, such as an unset one, fails with
        // InvalidSecurity.
        if (!routers.containsKey(accessRequest.getSignatureVersion())) {
            throw new S3Exception(S3ErrorCode.InvalidSecurity);
        }
        // The time is set before delegating so that the chosen authenticator sees it.
        accessRequest.setRequestTime(TimeSync.getMicros());
        return ((RequestAuthenticator)routers.get(accessRequest.getSignatureVersion())).
                resolveCredentials(accessRequest, accessKey, signedRegion);
    }

    @Override
    public UserStore2 getDatabase() {
        return credentialDatabase;
    }
}
