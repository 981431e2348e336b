package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.jsonrpc.JsonRpcHandler;
import com.peldavik.foundation.jsonrpc.RpcRequest;
import com.peldavik.proto.MGMTAPI$Device;
import com.peldavik.proto.MGMTAPI$DeviceList;
import com.peldavik.proto.MGMTAPI$GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI$Quota;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MGMTAPI$Task;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$UserConfiguration;
import com.peldavik.proto.MGMTAPI$Volume;
import com.peldavik.proto.RPC$UserCredentials;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Each management job sent as JSON-RPC runs the session method of its name with the request's values. */
class MgmtApiServiceImplTest {
  private final List<String> calls = new ArrayList<>();

  /** Sends the call to a session answering with answer (thrown when it is an exception); returns the JSON reply. */
  private String call(String method, String params, Object answer) throws IOException {
    ManagementSession session = (ManagementSession) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ManagementSession.class}, (p, m, a) -> {
          calls.add(m.getName() + Arrays.toString(a == null ? new Object[0] : a).replace("\n", " "));
          if (answer instanceof Exception) throw (Exception) answer;
          return answer;
        });
    JsonRpcHandler handler = new JsonRpcHandler();
    handler.registerImplementation(new MgmtApiServiceImpl(session));
    return handler.handleRequest(RpcRequest.parse("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method
        + "\",\"params\":" + params + "}"), new InetSocketAddress("127.0.0.1", 1), RPC$UserCredentials.getDefaultInstance());
  }

  private void expect(String reply, String... sessionCalls) {
    assertTrue(reply.contains("\"result\":"), reply);
    assertEquals(Arrays.asList(sessionCalls), calls);
  }

  @Test
  void listServices() throws IOException {
    String reply = call("getServices", "{\"service_type\":[\"STORAGE_SERVICE\"],\"regex_filter\":\"^data\"}",
        List.of(MGMTAPI$ServiceDescription.newBuilder().setServiceUuid("data-1").build()));
    expect(reply, "getServices[[STORAGE_SERVICE], ^data]");
    assertTrue(reply.contains("\"service\":[{\"service_uuid\":\"data-1\""), reply);
  }

  @Test
  void listDevices() throws IOException {
    String reply = call("getDeviceList", "{}", MGMTAPI$DeviceList.newBuilder()
        .addDevices(MGMTAPI$Device.newBuilder().setDeviceId(2)).build());
    expect(reply, "getDeviceList[]");
    assertTrue(reply.contains("\"device_id\":2"), reply);
  }

  @Test
  void volumesCreateListConfigureDelete() throws IOException {
    assertTrue(call("createVolume", "{\"name\":\"vol1\"}", "u1").contains("{\"volume_uuid\":\"u1\"}"));
    assertTrue(call("getVolumeList", "{}", List.of(MGMTAPI$Volume.newBuilder().setName("vol1").build()))
        .contains("\"name\":\"vol1\""));
    call("updateVolume", "{\"volume_uuid\":\"u1\",\"add_replica_device_id\":3}", null);
    expect(call("deleteVolume", "{\"volume_uuid\":\"u1\"}", null), "createVolume[name: \"vol1\" ]", "getVolumeList[]",
        "updateVolume[volume_uuid: \"u1\" add_replica_device_id: 3 ]", "deleteVolume[u1]");
  }

  @Test
  void getAndSetConfiguration() throws IOException {
    call("getConfigurations", "{\"configuration_type\":\"SYSTEM_CONFIGURATION\"}",
        MGMTAPI$GetConfigurationResponse.getDefaultInstance());
    expect(call("setConfiguration", "{\"configuration_type\":\"SYSTEM_CONFIGURATION\"}", null),
        "getConfigurations[SYSTEM_CONFIGURATION, null]", "setConfiguration[configuration_type: SYSTEM_CONFIGURATION ]");
  }

  @Test
  void users() throws IOException {
    String reply = call("getUsers", "{\"user_id\":[\"alice\"]}", List.of(MGMTAPI$UserConfiguration.newBuilder().setId("alice").build()));
    expect(reply, "getUsers[[alice]]");
    assertTrue(reply.contains("\"id\":\"alice\""), reply);
  }

  @Test
  void tenants() throws IOException {
    assertTrue(call("setTenant", "{\"tenant\":{\"name\":\"acme\"}}", "t1").contains("{\"tenant_id\":\"t1\"}"));
    call("getTenants", "{\"tenant_id\":[\"t1\"]}", List.of(MGMTAPI$TenantDomainConfiguration.getDefaultInstance()));
    expect(call("deleteTenant", "{\"tenant_id\":\"t1\"}", null),
        "setTenant[name: \"acme\" , []]", "getTenants[[t1]]", "deleteTenant[t1]");
  }

  @Test
  void quotas() throws IOException {
    call("setQuota", "{\"quota\":[{\"id\":\"q1\"}]}", null);
    String reply = call("getQuota", "{}", List.of(MGMTAPI$Quota.newBuilder().setId("q1").build()));
    expect(reply, "setQuota[[id: \"q1\" ]]", "getQuota[]");
    assertTrue(reply.contains("\"id\":\"q1\""), reply);
  }

  @Test
  void startAndListTasks() throws IOException {
    assertTrue(call("createTask", "{\"task_type\":\"FSTRIM\",\"restrict_to_devices\":[2],\"comment\":\"trim\"}", "1")
        .contains("{\"task_id\":\"1\"}"));
    call("getTasks", "{}", List.of(MGMTAPI$Task.newBuilder().setTaskId("1").build()));
    expect(call("getSupportDumpStatus", "{}", null),
        "createTask[FSTRIM, null, null, null, null, null, null, [2], [], trim, null]", "getTasks[]", "getSupportDumpStatus[]");
  }

  @Test
  void wrongMethodBadParamsAndServiceFailuresAnswerJsonRpcErrors() throws IOException {
    assertTrue(call("noSuchMethod", "{}", null).contains("\"error\":{\"code\":3,"));
    assertTrue(call("whoAmI", "{\"nofield\":1}", null).contains("\"error\":{\"code\":4,"));
    assertTrue(call("getUsers", "{}", new IOException("no user admin")).contains("\"code\":7,\"message\":\"IO_ERROR"));
    assertEquals(1, calls.size());
  }
}
