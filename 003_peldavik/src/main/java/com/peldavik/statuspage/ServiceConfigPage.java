/*
 * Shows the service configuration as a protected status page under /config. render prints a bold
 * Service heading followed by the configuration text from toStringWithoutPasswords, inside a
 * preformatted block.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.common.config.ServiceConfig;

public class ServiceConfigPage extends StatusModule {

    private final ServiceConfig config;

    public ServiceConfigPage(ServiceConfig config) {
        this.config = config;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        page.append("<pre>");
        page.append("<b>Service</b>\n");
        // The configuration is written in its password-free form, so a change here must not switch
        // to a rendering that includes passwords.
        page.append(config.toStringWithoutPasswords());

        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

    @Override
    public String getTitle() {
        return "Service Configuration";
    }

    @Override
    public String getPath() {
        return "/config";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
