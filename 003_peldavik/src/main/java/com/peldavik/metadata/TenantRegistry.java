package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.PrincipalUtils;
import com.peldavik.common.access.ResolvedHost;
import com.peldavik.common.access.TenantAccessCache;
import com.peldavik.common.access.TenantGroupStore;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metadata.access.TenantAccessProvider;
import com.peldavik.proto.TENANT$StreamTenantEventsRequest;
import com.peldavik.proto.TENANT$StreamTenantEventsResponse;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTServiceClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/** Listens to the tenant service for tenant events and keeps tenant names and privileges. */
public class TenantRegistry extends StreamSubscription<TENANT$StreamTenantEventsRequest,
    TENANT$StreamTenantEventsResponse> implements TenantAccessProvider {
  private final String streamId;
  private final TENANTServiceClient client;
  private final List<Refreshable> listeners;

  private final TenantGroupStore groupStore;

  private final TenantAccessCache accessCache;

  /** Map of tenant UUID to tenant privileges. */
  private volatile Map<ByteString, List<TenantPrivilege>> privileges;

  /** Map from tenant UUID to tenant names. */
  private volatile Map<ByteString, ByteString> tenantNames;

  public TenantRegistry(String serverId, ScheduledExecutorService executor,
                        TENANTServiceClient client) {
    super("tenants", serverId,
        TENANT$StreamTenantEventsResponse.getDefaultInstance(), executor);
    // The stream ID is "tenants#" plus the server ID. For server ID s1 it is "tenants#s1".
    this.streamId = "tenants#" + serverId;
    this.client = client;
    this.listeners = new ArrayList<>();
    this.groupStore = new TenantGroupStore();
    this.accessCache = new TenantAccessCache(groupStore);
  }

  public void addListener(Refreshable listener) {
    listeners.add(listener);
  }

  public void start() {
    TENANT$StreamTenantEventsRequest request = TENANT$StreamTenantEventsRequest.newBuilder()
        .setStreamId(streamId)
        .build();
    startStream(request);
  }

  @Override
  protected void sendRequest(TENANT$StreamTenantEventsRequest request, RpcControl control) {
    client.streamTenantEvents(request, control);
  }

  @Override
  public void applyResponse(TENANT$StreamTenantEventsResponse response, boolean wasInitial) {
    // Accumulate tenants locally and update the privileges field, which is
    // accessed via multiple threads, at the very end.
    Map<ByteString, List<TenantPrivilege>> newPrivileges = new HashMap<>();
    // The first response after (re)subscribing lists every tenant and replaces the maps. A later
    // response is merged on top of them: tenants missing from it are kept, and only the tenants it
    // lists are replaced.
    if (privileges != null && !wasInitial) {
      newPrivileges.putAll(privileges);
    }
    Map<ByteString, ByteString> newTenantNames = new HashMap<>();
    if (tenantNames != null && !wasInitial) {
      newTenantNames.putAll(tenantNames);
    }
    indexTenants(response.getTenantList(), newPrivileges, newTenantNames);
    // Both maps are fully built before the volatile writes, so readers never see a half-filled
    // map. The two writes are separate, so a reader may briefly see new privileges together with
    // old names.
    this.privileges = newPrivileges;
    this.tenantNames = newTenantNames;

    // accessCache.update receives only the tenants in this response, not the merged maps. A full
    // response first drops the network rules of tenants it no longer lists.
    if (wasInitial) {
      for (ByteString tenantId : groupStore.snapshot().keySet()) {
        if (!newTenantNames.containsKey(tenantId)) {
          groupStore.remove(tenantId);
        }
      }
    }
    accessCache.update(response.getTenantList());

    // Listeners are flushed after every field has been updated, so a refresh sees the new tenants.
    for (Refreshable refreshable : listeners) {
      refreshable.flush();
    }
  }

  @Override
  public ResolvedHost resolveAccess(InetAddress address, ByteString tenantId, ByteString userName) {
    return accessCache.resolve(address, tenantId, userName);
  }

  /** Computes the groups of a user.
   *
   * @param address IP address of the user node.
   * @return groups known for the address
   */
  @Override
  public Set getGroups(InetAddress address) {
    assert hasInitialResponse() : "Missing initial response.";

    return accessCache.getGroups(address);
  }

  ///////////////////////////////////////// Multi-Tenant Support
  /** Determine if a user is a member of a tenant.
   *
   *  The user name must appear in the tenant's privileged user list or
   *  one of the groups must be the tenant's privileged group.
   *  A tenant without privileged users or groups only admits the default user.
   *
   * @param userTenantUuid tenant UUID
   * @param userTenantName name of the user
   * @param groups the groups the user is a member of.
   * @return true if the user or one of the groups is in the tenant's privilege list.
   */
  @Override
  public boolean isMember(ByteString userTenantUuid, ByteString userTenantName, List groups) {
    // Before the first response, privileges is null. With assertions disabled, the lookup below
    // would then throw NullPointerException.
    assert hasInitialResponse() : "Missing initial response.";
    // An unknown tenant UUID is treated like a tenant with no privileges.
    Collection<TenantPrivilege> tenantPrivileges = privileges.get(userTenantUuid);
    // A tenant with no privileged user or group only admits the default user.
    if (tenantPrivileges == null || tenantPrivileges.isEmpty()) {
      return userTenantName.equals(PrincipalUtils.DEFAULT_USER);
    }
    for (TenantPrivilege privilege : tenantPrivileges) {
      // Any single matching privilege admits the user. Principals are ByteStrings, so groups must
      // hold ByteString values for contains to match.
      switch(privilege.type) {
        case GROUP:
          if (groups.contains(privilege.principal)) {
            return true;
          }
          break;
        case USER:
          if (privilege.principal.equals(userTenantName)) {
            return true;
          }
          break;
      }
    }
    return false;
  }

  /** Look up name from tenant UUID. */
  public ByteString getTenantName(ByteString tenantUuid) {
    assert hasInitialResponse() : "Missing initial response.";
    // Returns null for an unknown tenant UUID.
    return tenantNames.get(tenantUuid);
  }

  /** Create a snapshot of the tenant memberships.
   *
   * @return snapshot of the tenant memberships.
   */
  public Map getMemberships() {
    return groupStore.snapshot();
  }

  /** Puts tenants into an indexed data structure to allow later membership lookups.
   */
  private static void indexTenants(Collection<TENANT$Tenant> tenants,
      Map<ByteString, List<TenantPrivilege>> privileges, Map<ByteString, ByteString> tenantNames) {
    for (TENANT$Tenant tenant : tenants) {
      // Entries are keyed by the tenant ID bytes. A tenant listed twice keeps its last entry, and
      // its privilege list is rebuilt rather than merged with the old one.
      tenantNames.put(tenant.getTenantIdBytes(), tenant.getTenantNameBytes());

      List<TenantPrivilege> tenantPrivileges = new ArrayList<>();
      for (ByteString user : tenant.getPrivilegedUserList().asByteStringList()) {
        tenantPrivileges.add(new TenantPrivilege(PrincipalType.USER, user));
      }
      // An empty privileged group is skipped. A tenant with no privileged users and an empty group
      // therefore admits only the default user.
      if (!tenant.getPrivilegedGroupBytes().isEmpty()) {
        tenantPrivileges.add(
            new TenantPrivilege(PrincipalType.GROUP, tenant.getPrivilegedGroupBytes()));
      }
      privileges.put(tenant.getTenantIdBytes(), tenantPrivileges);
    }
  }

  @Override
  protected String describe() {
    return client.toString();
  }
}
