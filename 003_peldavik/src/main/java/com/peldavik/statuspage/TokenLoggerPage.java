/*
 * A public, login-free page under /logToken. Each visit writes the status token to the service
 * log, and the response only tells the visitor to read the log, so the token itself never appears
 * in it. TOKEN_MESSAGE is the shared format string that TokenAuthenticator also logs with.
 */
package com.peldavik.statuspage;

import com.peldavik.foundation.logging.Logging;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenLoggerPage extends StatusModule {

    /**
     * Format string with one %s, filled with the token.
     */
    public static final String TOKEN_MESSAGE = "Use any username and password %s to access protected status pages";
    private static final String INSTRUCTIONS = "Please see the service's log in /var/log/storvane or with journalctl for "
            + "instructions to access protected status pages";
    private final String token;

    public TokenLoggerPage(String token) {
        this.token = token;
    }

    @Override
    public String getTitle() {
        return "StatusServerTokenLogger";
    }

    @Override
    public String getPath() {
        return "/logToken";
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Logs on every request, with no rate limit, unlike the challenge logging in
        // TokenAuthenticator.
        Logging.logMessage(Logging.LEVEL_INFO, this, TOKEN_MESSAGE, token);
        HtmlWriter.writeHtml(response, INSTRUCTIONS);
    }

}
