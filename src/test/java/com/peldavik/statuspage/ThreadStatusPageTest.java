/*
 * Renders the thread status page for each of its two URIs and inspects the HTML it writes. The
 * render helper builds the servlet request and response with java.lang.reflect.Proxy. The request
 * answers only getRequestURI and the response only getWriter, and every other call returns null.
 * The page must therefore be rendered from the URI alone.
 */
package com.peldavik.statuspage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

/** The full and short links of the thread page show the traces they name and offer the other mode. */
class ThreadStatusPageTest {

    @Test
    void linksShowWhatTheyName() throws Exception {
        ThreadStatusPage threads = new ThreadStatusPage();

        String full = render(threads, "/strace/full");
        // The full view must have no " more" line, which is what marks a cut trace. The whole page
        // is the failure message, so a failed run shows what was written.
        assertFalse(full.contains(" more\n"), full);
        assertTrue(full.contains("<a href=\"/strace/short\">short</a>"), full);

        // This test's own thread is deeper than a short trace, so its trace is cut.
        String shortTraces = render(threads, "/strace/short");
        assertTrue(shortTraces.contains(" more\n"), shortTraces);
        assertTrue(shortTraces.contains("<a href=\"/strace/full\">full</a>"), shortTraces);
    }

    private static String render(ThreadStatusPage threads, String uri) throws Exception {
        StringWriter page = new StringWriter();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                ThreadStatusPageTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getRequestURI") ? uri : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                ThreadStatusPageTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(page, true) : null);
        threads.render(uri, request, response);
        return page.toString();
    }
}
