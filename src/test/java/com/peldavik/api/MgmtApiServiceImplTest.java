/*
 * Checks that MgmtApiServiceImpl maps JSON-RPC methods onto a ManagementSession. A proxy session
 * records each call with its arguments and either returns a given answer or throws it. The
 * implementation is registered on a JsonRpcHandler, and a request string is parsed and handled
 * with default credentials. Tests compare the JSON reply text and the recorded session calls,
 * including error codes for calls that fail before or inside the session.
 */
package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.jsonrpc.JsonRpcHandler;
import com.peldavik.foundation.jsonrpc.RpcRequest;
import com.peldavik.proto.RPC$UserCredentials;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A management job sent as JSON-RPC runs the session method of its name with the request's values. */
class MgmtApiServiceImplTest {
  /**
   * Instance field, so each test starts with an empty record.
   */
  private final List<String> calls = new ArrayList<>();

  /** Sends the call to a session answering with answer (thrown when it is an exception); returns the JSON reply. */
  private String call(String method, String params, Object answer) throws IOException {
    ManagementSession session = (ManagementSession) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ManagementSession.class}, (p, m, a) -> {
          // Arguments are printed in protobuf text form, whose line breaks are turned into spaces
          // so each call fits one string. a is null for a method without parameters.
          calls.add(m.getName() + Arrays.toString(a == null ? new Object[0] : a).replace("\n", " "));
          // An Exception answer is thrown from the session so the handler's error mapping can be
          // observed.
          if (answer instanceof Exception) throw (Exception) answer;
          return answer;
        });
    JsonRpcHandler handler = new JsonRpcHandler();
    handler.registerImplementation(new MgmtApiServiceImpl(session));
    return handler.handleRequest(RpcRequest.parse("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method
        + "\",\"params\":" + params + "}"), new InetSocketAddress("127.0.0.1", 1), RPC$UserCredentials.getDefaultInstance());
  }

  @Test
  void createVolumeRunsTheSessionCallAndAnswersItsUuid() throws IOException {
    // The session's "u1" return comes back as volume_uuid. The recorded argument shows the params
    // were parsed into a request with name "vol1".
    String reply = call("createVolume", "{\"name\":\"vol1\"}", "u1");
    assertTrue(reply.contains("\"result\":{\"volume_uuid\":\"u1\"}"), reply);
    assertEquals(List.of("createVolume[name: \"vol1\" ]"), calls);
  }

  @Test
  void updateDeviceRunsTheSessionCallAndAnswersAnEmptyResult() throws IOException {
    // A null session answer is rendered as an empty result object. The recorded request shows the
    // enum and the repeated tag were parsed.
    String reply = call("updateDevice", "{\"device_id\":7,\"new_status\":\"OFFLINE\",\"device_tags\":[\"ssd\"]}", null);
    assertTrue(reply.contains("\"result\":{}"), reply);
    assertEquals(List.of("updateDevice[device_id: 7 new_status: OFFLINE device_tags: \"ssd\" ]"), calls);
  }

  @Test
  void wrongMethodBadParamsAndServiceFailuresAnswerJsonRpcErrors() throws IOException {
    // An unknown method answers error code 3, and an unknown params field answers code 4.
    assertTrue(call("noSuchMethod", "{}", null).contains("\"error\":{\"code\":3,"));
    assertTrue(call("whoAmI", "{\"nofield\":1}", null).contains("\"error\":{\"code\":4,"));
    // An IOException thrown by the session answers code 7 with a message starting IO_ERROR.
    assertTrue(call("getUsers", "{}", new IOException("no user admin")).contains("\"code\":7,\"message\":\"IO_ERROR"));
    // Only the getUsers call reached the session, so the first two errors arose before dispatch.
    assertEquals(1, calls.size());
  }
}
