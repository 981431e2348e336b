/*
 * Registers two stub status pages, "/metrics" and "/metrics/raw", with StatusPageHandler and
 * renders three targets through it. Each stub writes its own path, so the captured text names the
 * module that answered. An exact two-part target picks its own page, and a second part with no
 * page falls back to the page of the first part.
 */
package com.peldavik.statuspage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.Test;

/** A page with a two-part path is found beside the page of its first part, and subpaths go to the first part. */
class StatusPageHandlerTest {

    @Test
    void twoPartPathFindsItsOwnPage() throws Exception {
        // Modules are keyed by their path, the same string each stub returns from getPath.
        Map<String, StatusModule> modules = new HashMap<>();
        modules.put("/metrics", page("/metrics"));
        modules.put("/metrics/raw", page("/metrics/raw"));
        StatusPageHandler handler = new StatusPageHandler(modules);

        // An exact match on the two-part path picks that page, not "/metrics".
        assertEquals("/metrics/raw", render(handler, "/metrics/raw"));
        assertEquals("/metrics", render(handler, "/metrics"));
        // "/metrics/other" has no page of its own, so "/metrics" renders it.
        assertEquals("/metrics", render(handler, "/metrics/other"));
    }

    /**
     * Runs one target through the handler and returns what the page wrote. The Jetty Request is
     * built from nulls, and every response call except getWriter returns null.
     */
    private static String render(StatusPageHandler handler, String target) throws Exception {
        StringWriter page = new StringWriter();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                StatusPageHandlerTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(page, true) : null);
        // The servlet request argument is null, so routing here rests on the target string.
        handler.handle(target, new Request(null, null), null, response);
        return page.toString();
    }

    /**
     * The stub's output, title and path are all the given path, so the rendered text shows which
     * module ran; every stub reports itself as public.
     */
    private static StatusModule page(String path) {
        return new StatusModule() {
            @Override
            public void render(String uri, HttpServletRequest request, HttpServletResponse response)
                    throws java.io.IOException {
                response.getWriter().write(path);
            }

            @Override
            public String getTitle() {
                return path;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public boolean isPublic() {
                return true;
            }
        };
    }
}
