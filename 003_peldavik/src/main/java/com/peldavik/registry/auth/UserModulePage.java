/*
 * Status page module at /users, marked not public, that renders the text from the given
 * UserAuthenticator's getConfiguration inside a pre block below the page header built from
 * getTitle. The text is fetched on every render call, so the page always shows the authenticator's
 * settings at request time.
 */
package com.peldavik.registry.auth;

import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple module to render configuration of current user authenticator.
 */
public class UserModulePage extends StatusModule {
    private final UserAuthenticator configSource;

    public UserModulePage(UserAuthenticator configSource) {
        this.configSource = configSource;
    }

    /**
     * Renders the configured {@link UserAuthenticator} as HTML formatted text within <pre></pre> tags.
     */
    @Override
    public void render(String requestedPath, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder page = new StringBuilder();
        HtmlWriter.writeHeader(page, getTitle());
        page.append("<pre>");
        page.append(configSource.getConfiguration());
        page.append("</pre>");
        HtmlWriter.writeHtml(response, page.toString());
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
