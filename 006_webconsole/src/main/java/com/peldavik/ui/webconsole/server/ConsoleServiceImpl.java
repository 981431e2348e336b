/*
 * Serves the web console's remote calls by turning each one into management-API requests and
 * converting the protobuf replies into the console's shared types. Most operations wrap their work
 * in an anonymous SessionCall and pass it to call, which takes the request's user session, opens
 * an RPC delegation scope with that user's credentials, runs the work on the user's
 * ManagementSession and turns any failure into a ServiceCallException. login authenticates and
 * builds the user session that the later calls depend on, and getLoginInfo reads it back from the
 * HTTP session attribute. Configuration setters fetch the whole system configuration, change one
 * part and write all of it back. Protobuf fields the schema may lack are reached by name through
 * descriptors.
 */
package com.peldavik.ui.webconsole.server;

import com.google.common.base.Strings;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.api.AuthenticatedUser;
import com.peldavik.api.ManagementInterface;
import com.peldavik.api.ManagementSession;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.proto.MGMTAPI$AcknowledgeAlertRequest;
import com.peldavik.proto.MGMTAPI$AlertQualifiers;
import com.peldavik.proto.MGMTAPI$AlertQualifiers$Builder;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesRequest;
import com.peldavik.proto.MGMTAPI$AuditEvent;
import com.peldavik.proto.MGMTAPI$AuditEvent$SubjectType;
import com.peldavik.proto.MGMTAPI$CancelQueryRequest;
import com.peldavik.proto.MGMTAPI$ConfigurationType;
import com.peldavik.proto.MGMTAPI$ConsumingEntity;
import com.peldavik.proto.MGMTAPI$ConsumingEntity$Builder;
import com.peldavik.proto.MGMTAPI$ConsumingEntity$Type;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleRequest;
import com.peldavik.proto.MGMTAPI$CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$Device;
import com.peldavik.proto.MGMTAPI$FiringRule;
import com.peldavik.proto.MGMTAPI$GetAuditLogRequest;
import com.peldavik.proto.MGMTAPI$GetAuditLogRequest$Builder;
import com.peldavik.proto.MGMTAPI$GetClientListRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI$GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetQueryProgressRequest;
import com.peldavik.proto.MGMTAPI$GetQuotaRequest;
import com.peldavik.proto.MGMTAPI$GetRulesRequest;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI$Policies;
import com.peldavik.proto.MGMTAPI$Policies$Builder;
import com.peldavik.proto.MGMTAPI$PolicyPreset;
import com.peldavik.proto.MGMTAPI$PolicyRule;
import com.peldavik.proto.MGMTAPI$PolicyRule$Builder;
import com.peldavik.proto.MGMTAPI$PolicyScope;
import com.peldavik.proto.MGMTAPI$PolicyScope$Builder;
import com.peldavik.proto.MGMTAPI$Quota;
import com.peldavik.proto.MGMTAPI$Quota$Builder;
import com.peldavik.proto.MGMTAPI$Resource;
import com.peldavik.proto.MGMTAPI$Resource$Type;
import com.peldavik.proto.MGMTAPI$RuleConfiguration;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MGMTAPI$ServiceType;
import com.peldavik.proto.MGMTAPI$SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI$SilenceAlertRequest;
import com.peldavik.proto.MGMTAPI$SystemConfiguration;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$Task;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$UpdateUserRequest;
import com.peldavik.proto.MGMTAPI$UserDatabase;
import com.peldavik.proto.MGMTAPI$Volume;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.ui.webconsole.client.ConsoleService;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.ServiceCallException;
import com.peldavik.ui.webconsole.shared.alerts.Alert;
import com.peldavik.ui.webconsole.shared.alerts.AlertRule;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.healthmanager.EnforcePlacementPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.healthmanager.RecodePolicy;
import com.peldavik.ui.webconsole.shared.login.LoginInfo;
import com.peldavik.ui.webconsole.shared.login.UserParameter;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.SubTaskInformation;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The console's server: every call runs against the management API with the credentials of the
 * user logged in to this HTTP session.
 */
public class ConsoleServiceImpl extends XssuiRemoteServiceServlet implements ConsoleService {
  private static final long serialVersionUID = 1L;

  /** Services the services screen lists (clients have their own screen). */
  private static final List<MGMTAPI$ServiceType> SERVICE_TYPES = Collections.unmodifiableList(
      Arrays.asList(MGMTAPI$ServiceType.METADATA_SERVICE, MGMTAPI$ServiceType.STORAGE_SERVICE,
          MGMTAPI$ServiceType.DIRECTORY_SERVICE, MGMTAPI$ServiceType.API_PROXY,
          MGMTAPI$ServiceType.NFS_PROXY, MGMTAPI$ServiceType.WEBCONSOLE,
          MGMTAPI$ServiceType.S3_PROXY));

  /**
   * Caps each task-list request at 200 entries, both for the root-task list and for the subtasks
   * of one parent.
   */
  private static final int TASK_LIMIT = 200;
  /**
   * Caps each audit-log request at 200 entries, whether or not a subject filter is set.
   */
  private static final int AUDIT_LOG_LIMIT = 200;

  /** A call of the management session. */
  private interface SessionCall<T> {
    /**
     * The session passed in is the logged-in user's management session. Any exception may escape,
     * because call catches it and reports it to the client as a ServiceCallException.
     */
    T run(ManagementSession session) throws Exception;
  }

  @Override
  public LoginInfo getLoginInfo() {
    // Passing false to getSession means asking for login info never creates an HTTP session for a
    // visitor who has none.
    HttpSession httpSession = getThreadLocalRequest().getSession(false);
    if (httpSession == null || httpSession.getAttribute(USER_SESSION_ATTR) == null) {
      // Null tells the client that no user is logged in to this HTTP session.
      return null;
    }
    try {
      // toLoginInfo makes a management call. If that call fails, the user is also reported as not
      // logged in instead of getting an error.
      return toLoginInfo((UserSession) httpSession.getAttribute(USER_SESSION_ATTR));
    } catch (ServiceCallException e) {
      return null;
    }
  }

  @Override
  public LoginInfo login(String userName, String password) throws ServiceCallException {
    ManagementInterface mgmtInterface = getMgmtInterface();
    AuthenticatedUser user;
    try {
      // Authenticates against the management API with the browser's address and interactive retry
      // behaviour, so a login attempt is not retried the way a background call would be.
      user = mgmtInterface.authenticateUser(userName, password, getRemoteIpAddress(),
          RetryOptions$RetryBehavior.INTERACTIVE);
    } catch (AccessDeniedException e) {
      // Wrong credentials are reported as a distinct authorization error, separate from the
      // generic failures handled below.
      throw new AuthorizationException(
          AuthorizationException.AuthorizationErrorType.INVALID_CREDENTIALS);
    } catch (RuntimeException e) {
      // Any other runtime failure is logged with the user name and sent to the client as a plain
      // ServiceCallException carrying the cause's message.
      Logging.logMessage(Logging.LEVEL_WARN, this, "Login of %s failed: %s", userName, e);
      throw new ServiceCallException("Login failed: " + e.getMessage());
    }
    // Authentication can succeed for a user who has no allowed console role. Such a user is
    // refused with INSUFFICIENT_PRIVILEGES, and no user session is created.
    if (user == null || user.getAllowedUserRole() == null) {
      throw new AuthorizationException(
          AuthorizationException.AuthorizationErrorType.INSUFFICIENT_PRIVILEGES);
    }
    // This is reached only after authentication and the role check have passed, so a failed login
    // leaves the current session as it was.
    invalidateSession();
    UserSession userSession = createUserSession(mgmtInterface.getImplementation(), user);
    Logging.logMessage(Logging.LEVEL_INFO, this, "User %s logged in to the web console from %s", userName,
        getRemoteIpAddress());
    // The new session is passed explicitly to toLoginInfo rather than looked up again.
    return toLoginInfo(userSession);
  }

  /**
   * Builds the login info by running one call against the given session, not the request's current
   * one. That is why login can use it on the session it has just created.
   */
  private LoginInfo toLoginInfo(UserSession userSession) throws ServiceCallException {
    final AuthenticatedUser user = userSession.getAuthenticatedUser();
    final ManagementInterface mgmtInterface = getMgmtInterface();
    return call(userSession, new SessionCall<LoginInfo>() {
      @Override
      public LoginInfo run(ManagementSession session) {
        // Fields, in order: login name, role name, whether the user comes from the DB user
        // database, the policy-engine flag, the cluster name, and links holding only the API URL.
        return new LoginInfo(user.getLoginUserName(), user.getAllowedUserRole().name(),
            user.getCurrentUserDatabase() == MGMTAPI$UserDatabase.DB,
            session.getPolicyEngineEnabled(), mgmtInterface.getClusterName(),
            new LinksToServices(session.getApiUrl(), null));
      }
    });
  }

  @Override
  public void logout() {
    // The user session is dropped with the HTTP session. Later calls that need it must follow a
    // new login.
    invalidateSession();
  }

  @Override
  public void changePassword(final UserParameter parameter) throws ServiceCallException {
    try {
      // The old password is checked by authenticating again as the named user. Only a denial is
      // mapped here; the result itself is not used.
      getMgmtInterface().authenticateUser(parameter.getUserName(), parameter.getOldPassword(),
          getRemoteIpAddress(), RetryOptions$RetryBehavior.INTERACTIVE);
    } catch (AccessDeniedException e) {
      throw new AuthorizationException(
          AuthorizationException.AuthorizationErrorType.INVALID_CREDENTIALS);
    }
    // The password change then runs with the logged-in user's credentials, not with the user just
    // authenticated.
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        session.updateUser(MGMTAPI$UpdateUserRequest.newBuilder()
            .setUserName(parameter.getUserName()).setPassword(parameter.getNewPassword())
            .build());
        return null;
      }
    });
  }

  @Override
  public HealthManagerStatus getHealthStatus() throws ServiceCallException {
    return call(new SessionCall<HealthManagerStatus>() {
      @Override
      public HealthManagerStatus run(ManagementSession session) {
        // Sends the default (empty) request and keeps only the health-manager status from the
        // response.
        return ConsoleConverter.toHealthStatus(session.getHealthManagerStatus(
            MGMTAPI$GetHealthManagerStatusRequest.getDefaultInstance())
            .getHealthManagerStatus());
      }
    });
  }

  @Override
  public ArrayList<ServiceDescriptor> getServices() throws ServiceCallException {
    return call(new SessionCall<ArrayList<ServiceDescriptor>>() {
      @Override
      public ArrayList<ServiceDescriptor> run(ManagementSession session) {
        ArrayList<ServiceDescriptor> services = new ArrayList<>();
        // Restricts the listing to SERVICE_TYPES. Elements arrive untyped and are cast to
        // ServiceDescription one by one.
        for (Object service : session.getServices(SERVICE_TYPES, null)) {
          services.add(ConsoleConverter.toServiceDescriptor((MGMTAPI$ServiceDescription) service));
        }
        return services;
      }
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public ArrayList<SystemMetricResponse> getHostMetrics(final ArrayList<String> hostNames)
      throws ServiceCallException {
    return call(new SessionCall<ArrayList<SystemMetricResponse>>() {
      @Override
      public ArrayList<SystemMetricResponse> run(ManagementSession session) {
        // Each host becomes a qualifier made of HOSTNAME_KEY followed by the name. For example,
        // host node1 becomes HOSTNAME_KEY plus node1.
        List<String> qualifiers = new ArrayList<>();
        for (String host : hostNames) {
          qualifiers.add(MetricContants.HOSTNAME_KEY + host);
        }
        ArrayList<SystemMetricResponse> responses = new ArrayList<>();
        // Sends one request per metric type. The result is a flat list with one response for each
        // metric and host pair found.
        for (MetricContants.ServiceHostMetric metric : MetricContants.ServiceHostMetric.values()) {
          Map<String, SystemMetric> values;
          try {
            values = session.getSystemMetric(metric.getValue(), qualifiers);
          } catch (RuntimeException e) {
            // A host fact the metrics service does not know is left out; the rest is shown.
            Logging.logMessage(Logging.LEVEL_INFO, ConsoleServiceImpl.this, "No metric %s: %s", metric, e);
            // Skipping here keeps one failing metric from failing the whole call.
            continue;
          }
          if (values == null) {
            continue;
          }
          for (Map.Entry<String, SystemMetric> entry : values.entrySet()) {
            // Only keys carrying the hostname prefix are kept. The prefix is cut off again, so the
            // key HOSTNAME_KEY plus node1 yields the qualifier value node1 under the key hostname.
            if (entry.getKey() != null && entry.getKey().startsWith(MetricContants.HOSTNAME_KEY)) {
              responses.add(new SystemMetricResponse.Builder().metric(entry.getValue())
                  .qualifierKey("hostname")
                  .qualifierValue(entry.getKey().substring(MetricContants.HOSTNAME_KEY.length()))
                  .build());
            }
          }
        }
        return responses;
      }
    });
  }

  @Override
  public void deregisterServices(final ArrayList<String> serviceUuids)
      throws ServiceCallException {
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        // Services are deregistered one at a time. If one fails, the loop stops, the ones before
        // it stay deregistered and the whole call reports the failure.
        for (String uuid : serviceUuids) {
          session.deregisterService(uuid);
        }
        return null;
      }
    });
  }

  @Override
  public ArrayList<Client> getClients() throws ServiceCallException {
    return call(new SessionCall<ArrayList<Client>>() {
      @Override
      public ArrayList<Client> run(ManagementSession session) {
        ArrayList<Client> clients = new ArrayList<>();
        for (Object service
            : session.getClientList(MGMTAPI$GetClientListRequest.getDefaultInstance())) {
          // Each client is a service description wrapped in a Client, converted the same way as on
          // the services screen.
          clients.add(new Client(
              ConsoleConverter.toServiceDescriptor((MGMTAPI$ServiceDescription) service)));
        }
        return clients;
      }
    });
  }

  @Override
  public ArrayList<DeviceDescriptor> getDevices() throws ServiceCallException {
    return call(new SessionCall<ArrayList<DeviceDescriptor>>() {
      @Override
      public ArrayList<DeviceDescriptor> run(ManagementSession session) {
        ArrayList<DeviceDescriptor> devices = new ArrayList<>();
        for (MGMTAPI$Device device : session.getDeviceList(
            MGMTAPI$GetDeviceListRequest.getDefaultInstance()).getDevicesList()) {
          // Devices come from a single request with the default instance, so the list is not
          // filtered.
          devices.add(ConsoleConverter.toDeviceDescriptor(device));
        }
        return devices;
      }
    });
  }

  @Override
  public HashMap<String, String> getTenants() throws ServiceCallException {
    return call(new SessionCall<HashMap<String, String>>() {
      @Override
      public HashMap<String, String> run(ManagementSession session) {
        HashMap<String, String> tenants = new HashMap<>();
        // Passing an empty id list asks for tenants without naming any. The map goes from tenant
        // id to name, and a repeated id keeps the last name seen.
        for (Object tenant : session.getTenants(new ArrayList<String>())) {
          MGMTAPI$TenantDomainConfiguration config = (MGMTAPI$TenantDomainConfiguration) tenant;
          tenants.put(config.getTenantId(), config.getName());
        }
        return tenants;
      }
    });
  }

  @Override
  public ArrayList<VolumeDescriptor> getVolumes() throws ServiceCallException {
    return call(new SessionCall<ArrayList<VolumeDescriptor>>() {
      @Override
      public ArrayList<VolumeDescriptor> run(ManagementSession session) {
        ArrayList<VolumeDescriptor> volumes = new ArrayList<>();
        for (Object volume
            : session.getVolumeList(MGMTAPI$GetVolumeListRequest.getDefaultInstance())) {
          // Each untyped entry is cast to Volume before conversion.
          volumes.add(ConsoleConverter.toVolumeDescriptor((MGMTAPI$Volume) volume));
        }
        return volumes;
      }
    });
  }

  @Override
  public String createVolume(final String name) throws ServiceCallException {
    return call(new SessionCall<String>() {
      @Override
      public String run(ManagementSession session) {
        // Returns the string the API's createVolume gives back, unchanged.
        return session.createVolume(MGMTAPI$CreateVolumeRequest.newBuilder().setName(name)
            .build());
      }
    });
  }

  /** Volumes are erased first; the registry deletes them once their files are gone. */
  @Override
  public void deleteVolumes(final ArrayList<String> volumeUuids) throws ServiceCallException {
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        for (String uuid : volumeUuids) {
          // Each volume is erased in turn. An error stops the loop, and volumes already erased
          // stay erased.
          session.eraseVolume(uuid, false);
        }
        return null;
      }
    });
  }

  @Override
  public String startVolumeAnalysis(final ArrayList<String> volumeUuids)
      throws ServiceCallException {
    return call(new SessionCall<String>() {
      @Override
      public String run(ManagementSession session) throws Exception {
        // The analysis runs as a query on the server. The returned query id is what
        // getQueryProgress and cancelQuery take.
        return session.analyzeVolumes(MGMTAPI$AnalyzeVolumesRequest.newBuilder()
            .addAllRestrictToVolumes(volumeUuids).build()).getQueryId();
      }
    });
  }

  @Override
  public GetQueryProgress getQueryProgress(final String queryId) throws ServiceCallException {
    return call(new SessionCall<GetQueryProgress>() {
      @Override
      public GetQueryProgress run(ManagementSession session) {
        // Progress is converted from the API's reply by ConsoleConverter.
        return ConsoleConverter.toQueryProgress(session.getQueryProgress(
            MGMTAPI$GetQueryProgressRequest.newBuilder().setQueryId(queryId).build()));
      }
    });
  }

  @Override
  public void cancelQuery(final String queryId) throws ServiceCallException {
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) throws Exception {
        session.cancelQuery(MGMTAPI$CancelQueryRequest.newBuilder().setQueryId(queryId).build());
        return null;
      }
    });
  }

  @Override
  public ArrayList<TaskInfo> getTasks() throws ServiceCallException {
    // Lists only root tasks, at most TASK_LIMIT of them. Subtasks are fetched separately through
    // getSubTasksSummary.
    return getTasks(MGMTAPI$GetTaskListRequest.newBuilder().setOnlyRootTasks(true)
        .setTaskCountLimit(TASK_LIMIT).build());
  }

  @Override
  public TaskInfo getTask(String taskId) throws ServiceCallException {
    ArrayList<TaskInfo> tasks =
        getTasks(MGMTAPI$GetTaskListRequest.newBuilder().addTaskId(taskId).build());
    return tasks.isEmpty() ? null : tasks.get(0);
  }

  /**
   * The shared path for all task listings. The request decides which tasks are returned, and each
   * untyped entry is cast to Task and converted.
   */
  private ArrayList<TaskInfo> getTasks(final MGMTAPI$GetTaskListRequest request)
      throws ServiceCallException {
    return call(new SessionCall<ArrayList<TaskInfo>>() {
      @Override
      public ArrayList<TaskInfo> run(ManagementSession session) {
        ArrayList<TaskInfo> tasks = new ArrayList<>();
        for (Object task : session.getTasks(request)) {
          tasks.add(ConsoleConverter.toTaskInfo((MGMTAPI$Task) task));
        }
        return tasks;
      }
    });
  }

  /** Subtasks with an error message are problematic; failed ones are listed as problems too. */
  @Override
  public SubTasksSummary getSubTasksSummary(String taskId) throws ServiceCallException {
    List<SubTaskInformation> informations = new ArrayList<>();
    List<TaskInfo> problematic = new ArrayList<>();
    // Fetches the direct children of the task, again at most TASK_LIMIT of them.
    for (TaskInfo subtask : getTasks(MGMTAPI$GetTaskListRequest.newBuilder()
        .setByParentTaskId(taskId).setTaskCountLimit(TASK_LIMIT).build())) {
      // Either condition alone marks a subtask. For example, a FAILED subtask with an empty error
      // message still counts as having an error.
      boolean hasError = !Strings.isNullOrEmpty(subtask.getErrorMessage())
          || subtask.getTaskState() == TaskInfo.TaskState.FAILED;
      // Every subtask appears in the summary list, while the second list holds only the ones with
      // an error, in the same order.
      informations.add(new SubTaskInformation(subtask.getTaskId(), subtask.getTaskState(),
          hasError));
      if (hasError) {
        problematic.add(subtask);
      }
    }
    return new SubTasksSummary(informations, problematic);
  }

  @Override
  public void cancelTasks(final ArrayList<String> taskIds) throws ServiceCallException {
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        // Cancels all given tasks in one request.
        session.cancelTask(taskIds, false, false);
        return null;
      }
    });
  }

  /** The API answers one entry per quota pool and resource: they are joined by pool and consumer. */
  @Override
  public ArrayList<Quota> getQuotas() throws ServiceCallException {
    return call(new SessionCall<ArrayList<Quota>>() {
      @Override
      public ArrayList<Quota> run(ManagementSession session) {
        // A LinkedHashMap keeps the pools in the order the API first returns them.
        Map<String, Quota> quotas = new LinkedHashMap<>();
        for (Object entry : session.getQuota(MGMTAPI$GetQuotaRequest.getDefaultInstance())) {
          MGMTAPI$Quota quota = (MGMTAPI$Quota) entry;
          // Only the first consumer of an entry is used. An entry with none gets the default
          // consumer, so all such entries of one pool share a key.
          MGMTAPI$ConsumingEntity consumer = quota.getConsumerCount() == 0
              ? MGMTAPI$ConsumingEntity.getDefaultInstance() : quota.getConsumer(0);
          // The key joins pool id, consumer type and consumer identifier. For example, pool q1
          // with consumer identifier u1 gives q1/ followed by the type and then /u1.
          String key = quota.getId() + "/" + consumer.getType() + "/" + consumer.getIdentifier();
          Quota joined = quotas.get(key);
          if (joined == null) {
            // The first entry for a key creates the joined quota. Its consumer type is null when
            // unset, even though the key used the type's default value.
            joined = new Quota(quota.getId(), consumer.hasType() ? consumer.getType().name() : null,
                consumer.getIdentifier(), consumer.getTenantId(), new ArrayList<QuotaResource>(),
                new ArrayList<QuotaResource>());
            quotas.put(key, joined);
          }
          // Limits and usages from every entry with the same key are appended to one joined quota.
          for (MGMTAPI$Resource limit : quota.getLimitsList()) {
            joined.getLimits().add(ConsoleConverter.toQuotaResource(limit));
          }
          for (MGMTAPI$Resource usage : quota.getCurrentUsageList()) {
            joined.getCurrentUsage().add(ConsoleConverter.toQuotaResource(usage));
          }
        }
        return new ArrayList<>(quotas.values());
      }
    });
  }

  @Override
  public void setQuota(Quota quota) throws ServiceCallException {
    // The consumer identifier is always set. The consumer type is set only when present, and it
    // must be the exact name of an API consumer-type constant.
    MGMTAPI$ConsumingEntity$Builder consumer = MGMTAPI$ConsumingEntity.newBuilder()
        .setIdentifier(quota.getConsumerId());
    if (quota.getConsumerType() != null) {
      consumer.setType(MGMTAPI$ConsumingEntity$Type.valueOf(quota.getConsumerType()));
    }
    if (!Strings.isNullOrEmpty(quota.getTenantId())) {
      consumer.setTenantId(quota.getTenantId());
    }
    MGMTAPI$Quota$Builder builder = MGMTAPI$Quota.newBuilder().addConsumer(consumer);
    // An empty or null id leaves the id unset in the request.
    if (!Strings.isNullOrEmpty(quota.getId())) {
      builder.setId(quota.getId());
    }
    // Only the limits are sent; current usage is not. Each limit's type is matched by name to the
    // API's resource type, and its value is taken as a long.
    for (QuotaResource limit : quota.getLimits()) {
      builder.addLimits(MGMTAPI$Resource.newBuilder()
          .setType(MGMTAPI$Resource$Type.valueOf(limit.getType().name()))
          .setValue(limit.getValue().longValue()));
    }
    final MGMTAPI$Quota apiQuota = builder.build();
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        // The quota is sent as a one-element list.
        session.setQuota(Collections.singletonList(apiQuota));
        return null;
      }
    });
  }

  @Override
  public ArrayList<AlertRule> getAlertRules() throws ServiceCallException {
    return call(new SessionCall<ArrayList<AlertRule>>() {
      @Override
      public ArrayList<AlertRule> run(ManagementSession session) {
        ArrayList<AlertRule> rules = new ArrayList<>();
        for (MGMTAPI$RuleConfiguration rule :
            session.getRules(MGMTAPI$GetRulesRequest.getDefaultInstance()).getRuleList()) {
          // Keeps only the identifier, enabled flag and alert delay of each rule.
          rules.add(new AlertRule(rule.getRuleIdentifier(), rule.getEnabled(),
              rule.getAlertAfterSeconds()));
        }
        return rules;
      }
    });
  }

  /** An alert's qualifiers are the fields of its entity that the API's alert qualifiers name. */
  @Override
  public ArrayList<Alert> getAlerts() throws ServiceCallException {
    return call(new SessionCall<ArrayList<Alert>>() {
      @Override
      public ArrayList<Alert> run(ManagementSession session) {
        ArrayList<Alert> alerts = new ArrayList<>();
        for (Object entry : session.getFiringRules(MGMTAPI$GetFiringRulesRequest.getDefaultInstance())) {
          MGMTAPI$FiringRule alert = (MGMTAPI$FiringRule) entry;
          HashMap<String, String> qualifiers = new HashMap<>();
          // Every field declared in the API's AlertQualifiers is looked up by the same name on the
          // firing rule. Only fields set there are stored, as strings keyed by the field name.
          for (Descriptors.FieldDescriptor field : MGMTAPI$AlertQualifiers.getDescriptor().getFields()) {
            Object value = fieldValue(alert, field.getName());
            if (value != null) {
              qualifiers.put(field.getName(), value.toString());
            }
          }
          // Severity and state become their enum names, or null when unset.
          alerts.add(new Alert(alert.getRuleIdentifier(), alert.getAlertIdentifier(),
              alert.hasSeverity() ? alert.getSeverity().name() : null,
              alert.hasAlertState() ? alert.getAlertState().name() : null,
              alert.getFiringSinceTimestampS(), alert.getSilencedUntilTimestampS(),
              alert.getUserMessage(), alert.getUserSuggestedAction(), qualifiers));
        }
        return alerts;
      }
    });
  }

  @Override
  public void silenceAlert(Alert alert, long silenceForS) throws ServiceCallException {
    // The alert's qualifiers are rebuilt from its map, so the server can match the same alert
    // instance that getAlerts reported.
    final MGMTAPI$SilenceAlertRequest request = MGMTAPI$SilenceAlertRequest.newBuilder()
        .setAlertIdentifier(alert.getAlertIdentifier()).setQualifiers(toQualifiers(alert))
        .setSilenceForS(silenceForS).build();
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) throws Exception {
        session.silenceAlert(request);
        return null;
      }
    });
  }

  @Override
  public void acknowledgeAlert(Alert alert) throws ServiceCallException {
    // Built before the call, like the silence request, so the request is complete before any
    // management call starts.
    final MGMTAPI$AcknowledgeAlertRequest request = MGMTAPI$AcknowledgeAlertRequest.newBuilder()
        .setAlertIdentifier(alert.getAlertIdentifier()).setQualifiers(toQualifiers(alert)).build();
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        session.acknowledgeAlert(request);
        return null;
      }
    });
  }

  /**
   * Reverses the mapping in getAlerts. Each map key names an AlertQualifiers field, and its string
   * value is set on that field; keys the schema lacks are skipped by setFieldValue.
   */
  private static MGMTAPI$AlertQualifiers toQualifiers(Alert alert) {
    MGMTAPI$AlertQualifiers$Builder qualifiers = MGMTAPI$AlertQualifiers.newBuilder();
    for (Map.Entry<String, String> qualifier : alert.getQualifiers().entrySet()) {
      setFieldValue(qualifiers, qualifier.getKey(), qualifier.getValue());
    }
    return qualifiers.build();
  }

  @Override
  public AuditEvent getLatestAuditEvent(final AuditEvent.SubjectType subjectType,
      final String subjectId) throws ServiceCallException {
    return call(new SessionCall<AuditEvent>() {
      @Override
      public AuditEvent run(ManagementSession session) {
        // The console's subject type is matched to the API's by enum name.
        MGMTAPI$GetLatestEventResponse response = session.getLatestEvent(
            MGMTAPI$GetLatestEventRequest.newBuilder()
                .setSubjectType(MGMTAPI$AuditEvent$SubjectType.valueOf(subjectType.name()))
                .setSubjectId(subjectId).build());
        // Null when the API has no event for the subject.
        return response.hasLatestEvent()
            ? ConsoleConverter.toAuditEvent(response.getLatestEvent()) : null;
      }
    });
  }

  @Override
  public ArrayList<AuditEvent> getAuditLog(final AuditEvent.SubjectType subjectType,
      final String subjectId) throws ServiceCallException {
    return call(new SessionCall<ArrayList<AuditEvent>>() {
      @Override
      public ArrayList<AuditEvent> run(ManagementSession session) {
        MGMTAPI$GetAuditLogRequest$Builder request =
            MGMTAPI$GetAuditLogRequest.newBuilder().setLogsLimit(AUDIT_LOG_LIMIT);
        // A null subject type or id means no filter on that attribute, so both null returns the
        // latest entries of any subject, up to the limit.
        if (subjectType != null) {
          request.setOnlySubjectType(MGMTAPI$AuditEvent$SubjectType.valueOf(subjectType.name()));
        }
        if (subjectId != null) {
          request.setOnlySubjectId(subjectId);
        }
        ArrayList<AuditEvent> events = new ArrayList<>();
        for (Object event : session.getAuditLog(request.build())) {
          events.add(ConsoleConverter.toAuditEvent((MGMTAPI$AuditEvent) event));
        }
        return events;
      }
    });
  }

  @Override
  public ArrayList<PolicyRule> getPolicyRules() throws ServiceCallException {
    return call(new SessionCall<ArrayList<PolicyRule>>() {
      @Override
      public ArrayList<PolicyRule> run(ManagementSession session) {
        ArrayList<PolicyRule> rules = new ArrayList<>();
        // Sends the default request, so all policy rules are listed without a filter.
        for (MGMTAPI$PolicyRule rule : session.getPolicyRules(
            MGMTAPI$GetPolicyRulesRequest.getDefaultInstance()).getPolicyRuleList()) {
          rules.add(ConsoleConverter.toPolicyRule(rule));
        }
        return rules;
      }
    });
  }

  @Override
  public ArrayList<PolicyPreset> getPolicyPresets() throws ServiceCallException {
    return call(new SessionCall<ArrayList<PolicyPreset>>() {
      @Override
      public ArrayList<PolicyPreset> run(ManagementSession session) {
        ArrayList<PolicyPreset> presets = new ArrayList<>();
        // Sends the default request, so all presets are returned.
        for (MGMTAPI$PolicyPreset preset : session.getPolicyPresets(
            MGMTAPI$GetPolicyPresetsRequest.getDefaultInstance()).getPolicyPresetList()) {
          presets.add(ConsoleConverter.toPolicyPreset(preset));
        }
        return presets;
      }
    });
  }

  @Override
  public void savePolicyRule(PolicyRule rule) throws ServiceCallException {
    // Converted before the call, so a policies text that fails to parse is reported without any
    // management request being made.
    final MGMTAPI$PolicyRule proto = toApiPolicyRule(rule);
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        // The uuid decides the operation. toApiPolicyRule sets it only for a non-empty uuid, so a
        // new rule is created and an existing one is updated.
        if (proto.hasUuid()) {
          session.updatePolicyRules(
              MGMTAPI$UpdatePolicyRulesRequest.newBuilder().addPolicyRule(proto).build());
        } else {
          session.createPolicyRule(
              MGMTAPI$CreatePolicyRuleRequest.newBuilder().setPolicyRule(proto).build());
        }
        return null;
      }
    });
  }

  /**
   * A rule without scope restrictions is global; tenant and volume restrictions become the
   * scope's tenant ids and volume uuids. Policies come in protobuf text format.
   */
  static MGMTAPI$PolicyRule toApiPolicyRule(PolicyRule rule) throws ServiceCallException {
    // An empty scope list makes the rule global. For example, one TENANT restriction with ids t1
    // and t2 gives a non-global scope with those two tenant ids.
    MGMTAPI$PolicyScope$Builder scope = MGMTAPI$PolicyScope.newBuilder()
        .setGlobal(rule.getScope().isEmpty());
    for (PolicyRule.Scope restriction : rule.getScope()) {
      if (restriction.getType() == PolicyRule.ScopeType.TENANT) {
        scope.addAllTenantId(restriction.getIds());
      } else if (restriction.getType() == PolicyRule.ScopeType.VOLUME) {
        // Restrictions of any other type are not copied into the scope.
        scope.addAllVolumeUuid(restriction.getIds());
      }
    }
    MGMTAPI$PolicyRule$Builder builder = MGMTAPI$PolicyRule.newBuilder()
        .setName(rule.getName())
        .setEnabled(rule.getEnabledAsPrimitive())
        .setScope(scope);
    // Optional fields are copied only when present. This keeps unset fields unset rather than set
    // to empty values, and the uuid check is what savePolicyRule relies on.
    if (!Strings.isNullOrEmpty(rule.getUuid())) {
      builder.setUuid(rule.getUuid());
    }
    if (rule.getDescription() != null) {
      builder.setDescription(rule.getDescription());
    }
    if (rule.getCreator() != null) {
      builder.setCreator(rule.getCreator());
    }
    if (rule.getPolicyPreset() != null) {
      // Only the preset id is sent; the other preset fields are left unset.
      builder.setPolicyPreset(MGMTAPI$PolicyPreset.newBuilder()
          .setId(rule.getPolicyPreset().getId()));
    }
    if (rule.getPolicies() != null) {
      MGMTAPI$Policies$Builder policies = MGMTAPI$Policies.newBuilder();
      try {
        // The policies text is parsed as protobuf text format into the Policies builder. A syntax
        // error becomes a ServiceCallException carrying the parser's message.
        TextFormat.merge(rule.getPolicies(), policies);
      } catch (TextFormat.ParseException e) {
        throw new ServiceCallException("Invalid policies: " + e.getMessage());
      }
      builder.setPolicies(policies);
    }
    return builder.build();
  }

  @Override
  public void deletePolicyRules(final ArrayList<String> ruleUuids) throws ServiceCallException {
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) {
        // Deletes all the given rules in a single request.
        session.deletePolicyRules(MGMTAPI$DeletePolicyRulesRequest.newBuilder()
            .addAllPolicyRuleUuid(ruleUuids).build());
        return null;
      }
    });
  }

  /** Null when no placement policy is configured (or the API's schema has none). */
  @Override
  public EnforcePlacementPolicy getEnforcePlacementPolicy() throws ServiceCallException {
    // The placement policy is reached by field name through descriptors rather than by a generated
    // accessor.
    Message hmc = getSystemConfiguration().getHealthManagerConfig();
    Descriptors.FieldDescriptor field =
        ConsoleConverter.field(hmc.toBuilder(), "enforce_placement_policy");
    // No field in the schema, or a field left unset, both give null.
    if (field == null || !hmc.hasField(field)) {
      return null;
    }
    Message policy = (Message) hmc.getField(field);
    // The interval is read as a Long and may be null when unset.
    Long interval = (Long) fieldValue(policy, "interval_s");
    // Enable becomes true only for a set true value. The other booleans stay null when unset, so
    // the client can tell them apart from false.
    return new EnforcePlacementPolicy.Builder()
        .enable(Boolean.TRUE.equals(fieldValue(policy, "enable")))
        .restrictToMaintenanceWindow((Boolean) fieldValue(policy, "restrict_to_maintenance_window"))
        .onDemand((Boolean) fieldValue(policy, "on_demand"))
        .intervalInSec(interval)
        .build();
  }

  @Override
  public RecodePolicy getRecodePolicy() throws ServiceCallException {
    MGMTAPI$SystemConfiguration configuration = getSystemConfiguration();
    // No recode policy in the configuration gives null rather than a disabled policy.
    if (!configuration.getHealthManagerConfig().hasRecodePolicy()) {
      return null;
    }
    return new RecodePolicy.Builder()
        .enable(configuration.getHealthManagerConfig().getRecodePolicy().getEnable()).build();
  }

  /** A null policy is left as it is. */
  @Override
  public void setHealthManagerPolicies(EnforcePlacementPolicy placement, RecodePolicy recode)
      throws ServiceCallException {
    // Read-modify-write: the whole system configuration is fetched, only the policies are changed,
    // and all of it is written back so other settings keep their values.
    MGMTAPI$SystemConfiguration$Builder configuration = getSystemConfiguration().toBuilder();
    // This is the nested builder owned by configuration, so fields set through hmc end up in
    // configuration.build().
    Message.Builder hmc = configuration.getHealthManagerConfigBuilder();
    if (recode != null) {
      configuration.getHealthManagerConfigBuilder().getRecodePolicyBuilder()
          .setEnable(recode.isEnable());
    }
    if (placement != null) {
      Descriptors.FieldDescriptor field = ConsoleConverter.field(hmc, "enforce_placement_policy");
      if (field == null) {
        // Thrown before anything is written, so a recode change in the same call is not saved
        // either.
        throw new ServiceCallException(
            "The management API has no setting for the placement policy.");
      }
      // A fresh builder replaces the whole stored placement policy. Null values from the console
      // clear the matching fields through setFieldValue.
      Message.Builder policy = hmc.newBuilderForField(field);
      setFieldValue(policy, "enable", placement.isEnable());
      setFieldValue(policy, "restrict_to_maintenance_window",
          placement.isRestrictToMaintenanceWindow());
      setFieldValue(policy, "on_demand", placement.isOnDemand());
      setFieldValue(policy, "interval_s", placement.getIntervalInSec());
      // The placement fields are set by name, and any the schema lacks are skipped silently.
      hmc.setField(field, policy.build());
    }
    // A single write carries both policy changes.
    setSystemConfiguration(configuration.build());
  }

  @Override
  public DnsServerConfig getDnsServerConfig() throws ServiceCallException {
    MGMTAPI$SystemConfiguration configuration = getSystemConfiguration();
    if (!configuration.hasDnsServerConfig()) {
      return null;
    }
    return new DnsServerConfig.Builder().enable(configuration.getDnsServerConfig().getEnable())
        .domain(configuration.getDnsServerConfig().getDomain()).build();
  }

  @Override
  public void setDnsServerConfig(DnsServerConfig config) throws ServiceCallException {
    MGMTAPI$SystemConfiguration$Builder configuration = getSystemConfiguration().toBuilder();
    // Enable and domain are both overwritten. The rest of the system configuration is written back
    // as it was read.
    configuration.getDnsServerConfigBuilder().setEnable(config.isEnable())
        .setDomain(config.getDomain());
    setSystemConfiguration(configuration.build());
  }

  private MGMTAPI$SystemConfiguration getSystemConfiguration() throws ServiceCallException {
    return call(new SessionCall<MGMTAPI$SystemConfiguration>() {
      @Override
      public MGMTAPI$SystemConfiguration run(ManagementSession session) {
        // Requests only the system configuration type, with null as the second argument.
        return session.getConfigurations(MGMTAPI$ConfigurationType.SYSTEM_CONFIGURATION, null)
            .getSystemConfiguration();
      }
    });
  }

  private void setSystemConfiguration(final MGMTAPI$SystemConfiguration configuration)
      throws ServiceCallException {
    call(new SessionCall<Void>() {
      @Override
      public Void run(ManagementSession session) throws Exception {
        // The configuration is sent whole under the system type. What it holds replaces the stored
        // system configuration.
        session.setConfiguration(MGMTAPI$SetConfigurationRequest.newBuilder()
            .setConfigurationType(MGMTAPI$ConfigurationType.SYSTEM_CONFIGURATION)
            .setSystemConfiguration(configuration).build());
        return null;
      }
    });
  }

  /** The value of a set field; null when the field is unset or not in the schema. */
  private static Object fieldValue(Message message, String name) {
    // A name the schema does not define gives null instead of an exception. hasField means an
    // unset field also gives null, not its default.
    Descriptors.FieldDescriptor field = message.getDescriptorForType().findFieldByName(name);
    return field == null || !message.hasField(field) ? null : message.getField(field);
  }

  /** Sets the field if the schema has it; a null value clears it. */
  private static void setFieldValue(Message.Builder message, String name, Object value) {
    Descriptors.FieldDescriptor field = message.getDescriptorForType().findFieldByName(name);
    // Names the schema does not define are ignored, so callers can name fields that only some API
    // versions have.
    if (field == null) {
      return;
    }
    if (value == null) {
      // Clearing makes a null from the console read as unset, matching fieldValue.
      message.clearField(field);
    } else {
      message.setField(field, value);
    }
  }

  private <T> T call(SessionCall<T> call) throws ServiceCallException {
    // Runs against the user session found for the current request.
    return call(getUserSession(), call);
  }

  /** Runs the call with the user's credentials; the API's errors become the call's message. */
  private <T> T call(UserSession userSession, SessionCall<T> call) throws ServiceCallException {
    // try-with-resources ends the delegation scope after the call, whether it returns or throws,
    // so the user's credentials apply only to this call.
    try (RpcControl$Scope scope = RpcControl.withDelegation(
        userSession.getAuthenticatedUser().getUserCredentials())) {
      return call.run(userSession.getMgmtSession());
    } catch (ServiceCallException e) {
      // A ServiceCallException thrown inside a call passes through unchanged and keeps its own
      // message.
      throw e;
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Web console call failed: %s", e);
      // Any other exception is logged and reduced to its message, or to its toString when the
      // message is null. For example, a NullPointerException with no message gives its class name.
      throw new ServiceCallException(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }
}
