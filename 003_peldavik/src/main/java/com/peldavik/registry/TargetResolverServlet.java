/*
 * Status-page module at /resolverservice that renders the describer's HTML, or a placeholder until
 * setResolver has supplied one. It reports itself as not public.
 */
package com.peldavik.registry;

import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TargetResolverServlet extends StatusModule {
    private TargetDescriber resolver;

    public void setResolver(TargetDescriber resolver) {
        this.resolver = resolver;
    }

    @Override
    public String getTitle() {
        return "RPC Target Resolver Service";
    }

    @Override
    public String getPath() {
        return "/resolverservice";
    }

    @Override
    public void render(String location, HttpServletRequest request,
                       HttpServletResponse response) {
        StringBuilder output = new StringBuilder();

        HtmlWriter.writeHeader(output, getTitle());

        if (this.resolver != null) {
            String description = this.resolver.describe();
            output.append(description);
        } else {
            output.append("not set up yet");
        }

        // The closing tags are appended here, so the describer's output lands inside the body that
        // this line closes.
        output.append("</body></html>\n");

        HtmlWriter.writeHtml(response, output.toString());
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
