/*
 * Extends Jetty's basic authentication so that the username is ignored and only the password,
 * checked against the token user, decides access. Each challenge sent to an unauthenticated
 * request may also log the token, at most once every 30 minutes.
 */
package com.peldavik.statuspage;

import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Extension of BasicAuthenticator to return useful logging messages with token.
 */
public class TokenAuthenticator extends BasicAuthenticator {

    private static final long LOG_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    private String token;
    /**
     * Time of the last token log; it starts at 0, so the first challenge always logs.
     */
    private long lastLoggedMillis;

    public TokenAuthenticator(String token) {
        this.token = token;
    }

    @Override
    public UserIdentity login(String username, Object password, ServletRequest request) {
        // Replacing the username lets any name work, since the login service holds only
        // ADMIN_USER.
        return super.login(StatusServer.ADMIN_USER, password, request);
    }

    @Override
    public Authentication validateRequest(ServletRequest request, ServletResponse response, boolean mandatory)
            throws ServerAuthException {
        Authentication authentication = super.validateRequest(request, response, mandatory);
        // Only a Challenge result triggers the token log; every result is returned unchanged.
        if (authentication instanceof Authentication.Challenge) {
            // Request to server with no authentication info.
            long nowMillis = System.currentTimeMillis();
            // For example, challenges at minute 0, 10 and 31 log at minute 0 and 31 only.
            if (nowMillis - lastLoggedMillis > LOG_INTERVAL) {
                Logging.logMessage(Logging.LEVEL_INFO, this, TokenLoggerPage.TOKEN_MESSAGE, token);
                lastLoggedMillis = nowMillis;
            }
        }
        return authentication;
    }
}
