/*
 * Serves an HTML status page at "/users" that shows the authenticator's configuration as
 * preformatted text under a titled header; isPublic returns false for it.
 */
package com.peldavik.registry.status;

import com.peldavik.registry.auth.UserAuthenticator;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserStatusPage extends StatusPage {
    private final UserAuthenticator registry;
    
    public UserStatusPage(UserAuthenticator registry) {
        this.registry = registry;
    }

    @Override
    public void handleRequest(String pathInfo, HttpServletRequest req, HttpServletResponse res) {
        StringBuilder responseBuilder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(responseBuilder, getTitle());
        // The configuration is inserted through its string form inside a pre block.
        responseBuilder.append("<pre>" + registry.getConfiguration() + "</pre>");
        StatusPageTemplate.sendHtmlOrTextResponse(res, responseBuilder.toString());
        
    }

    @Override
    public String getTitle() {
        return "User Module";
    }

    @Override
    public String getPath() {
        return "/users";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
