package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.jsonrpc.JsonRpcHandler;
import com.peldavik.proto.RPC$UserCredentials;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.junit.jupiter.api.Test;

/** The HTTP answers of the JSON-RPC endpoint around the management session: methods, login, unparsable calls. */
class JsonServletTest {
    /**
     * The method does not exist. CALL is only used where the servlet must refuse the request
     * before dispatching it.
     */
    private static final String CALL = "{\"method\":\"noSuchCall\",\"id\":1,\"params\":{}}";

    /** What the servlet set on the response. */
    static final class Answer {
        /**
         * Set by either sendError or setStatus.
         */
        int status;
        /**
         * Only a two-argument sendError fills this; otherwise it is null.
         */
        String message;
        final Map<String, String> headers = new HashMap<>();
        final java.io.StringWriter body = new java.io.StringWriter();
    }

    /**
     * Any call a handler does not cover returns null. A proxy whose method returns a primitive
     * then throws NullPointerException, so the stubs must answer every primitive-returning method
     * the servlet calls.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(JsonServletTest.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** A request with an own session; logins counts the users the management interface let in. */
    private static HttpServletRequest request(String body, String authorization, int[] logins) {
        // Backs the stub session so an attribute the servlet sets is read back later in the same
        // request.
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = stub(HttpSession.class, (p, m, a) -> {
            if (m.getName().equals("getAttribute")) return attributes.get(a[0]);
            if (m.getName().equals("setAttribute")) attributes.put((String) a[0], a[1]);
            return null;
        });
        // Only authenticateUser is allowed. It counts the login and returns a user named by its
        // first argument, and any other call fails loudly.
        ManagementInterface management = stub(ManagementInterface.class, (p, m, a) -> {
            if (!m.getName().equals("authenticateUser")) throw new UnsupportedOperationException(m.getName());
            logins[0]++;
            return new AuthenticatedUser((String) a[0], null,
                    RPC$UserCredentials.newBuilder().setUsername((String) a[0]).build(), null, null);
        });
        JsonRpcHandler handler = new JsonRpcHandler();
        // The servlet finds its collaborators as context attributes "mgmtInterface" and
        // "jsonRpcHandler"; every other attribute is null.
        ServletContext context = stub(ServletContext.class, (p, m, a) -> m.getName().equals("getAttribute")
                ? ("mgmtInterface".equals(a[0]) ? management : "jsonRpcHandler".equals(a[0]) ? handler : null) : null);
        return stub(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getRequestURI": return "/";
                case "getRemoteAddr": return "127.0.0.1";
                // Must be an int, not null, because getRemotePort returns a primitive.
                case "getRemotePort": return 40000;
                // Each call gets a new reader over the same body.
                case "getReader": return new BufferedReader(new StringReader(body));
                case "getSession": return session;
                case "getServletContext": return context;
                // Only the Authorization header is present.
                case "getHeader": return "Authorization".equals(a[0]) ? authorization : null;
                default: return null;
            }
        });
    }

    private static HttpServletResponse response(Answer answer) {
        return stub(HttpServletResponse.class, (p, m, a) -> {
            switch (m.getName()) {
                case "sendError":
                    answer.status = (Integer) a[0];
                    answer.message = a.length > 1 ? (String) a[1] : null;
                    return null;
                case "setStatus": answer.status = (Integer) a[0]; return null;
                case "setHeader": answer.headers.put((String) a[0], (String) a[1]); return null;
                // Each getWriter call wraps the same StringWriter, so all written text lands in
                // answer.body.
                case "getWriter": return new java.io.PrintWriter(answer.body, true);
                default: return null;
            }
        });
    }

    private static Answer post(String body, String authorization, int[] logins) throws Exception {
        Answer answer = new Answer();
        // A fresh servlet per call, so no state carries over between posts.
        new JsonServlet().doPost(request(body, authorization, logins), response(answer));
        return answer;
    }

    private static String basic(String userAndPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void onlyPostIsServed() throws Exception {
        Answer get = new Answer();
        // GET and PUT are both answered with 400 rather than served.
        new JsonServlet().doGet(request("", null, new int[1]), response(get));
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, get.status);
        Answer put = new Answer();
        new JsonServlet().doPut(request("", null, new int[1]), response(put));
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, put.status);
    }

    @Test
    void callsWithoutValidBasicAuthAreRefusedWithAChallenge() throws Exception {
        int[] logins = new int[1];
        // With no header the answer is 401 plus a challenge header beginning with "BASIC".
        Answer missing = post(CALL, null, logins);
        assertEquals(HttpServletResponse.SC_UNAUTHORIZED, missing.status);
        assertTrue(missing.headers.get("WWW-Authenticate").startsWith("BASIC"));
        // Three kinds of bad header are tried: text that is not Base64, a decoded value with no
        // colon, and a scheme other than Basic. Each must give 401 with a "Malformed" message.
        for (String header : new String[] {"Basic !!!", basic("no-colon"), "Bearer abc"}) {
            Answer malformed = post(CALL, header, logins);
            assertEquals(HttpServletResponse.SC_UNAUTHORIZED, malformed.status, header);
            assertTrue(malformed.message.contains("Malformed"), malformed.message);
        }
        // The shared counter stays at zero, so none of these requests reached authenticateUser.
        assertEquals(0, logins[0]);
    }

    @Test
    void anUnparsableCallFails() {
        for (String body : new String[] {"not json", "{\"id\":1}"}) {
            // A body that is not JSON, and one with no method, must throw IOException out of
            // doPost rather than set a status. The credentials carry a second colon inside the
            // password.
            assertThrows(IOException.class, () -> post(body, basic("admin:pass:word"), new int[1]), body);
        }
    }
}
