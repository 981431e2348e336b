/*
 * Callback twin of ConsoleService for GWT RPC: each method takes the synchronous method's
 * arguments plus an AsyncCallback that later receives that method's return value, Void where it
 * returns nothing, or the exception it threw. ConsoleContext gets the implementation from
 * GWT.create(ConsoleService.class). Callbacks built with ConsoleContext.callback turn a
 * NOT_LOGGED_IN AuthorizationException into a run of the login-expired handler and show any other
 * failure in the notification bar.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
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
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The asynchronous form of {@link ConsoleService}.
 */
public interface ConsoleServiceAsync {
  /**
   * Webconsole calls this on load with a plain callback, not ConsoleContext.callback. A null
   * result or any failure shows the login page, and any other result opens the main page.
   */
  void getLoginInfo(AsyncCallback<LoginInfo> callback);

  /**
   * The LoginInfo this yields carries the user name, role and flags that UserPrivileges.setUser
   * stores when the main page opens.
   */
  void login(String userName, String password, AsyncCallback<LoginInfo> callback);

  void logout(AsyncCallback<Void> callback);

  void changePassword(UserParameter parameter, AsyncCallback<Void> callback);

  void getHealthStatus(AsyncCallback<HealthManagerStatus> callback);

  void getServices(AsyncCallback<ArrayList<ServiceDescriptor>> callback);

  void getHostMetrics(ArrayList<String> hostNames, AsyncCallback<ArrayList<SystemMetricResponse>> callback);

  void deregisterServices(ArrayList<String> serviceUuids, AsyncCallback<Void> callback);

  void getClients(AsyncCallback<ArrayList<Client>> callback);

  void getDevices(AsyncCallback<ArrayList<DeviceDescriptor>> callback);

  void getTenants(AsyncCallback<HashMap<String, String>> callback);

  void getVolumes(AsyncCallback<ArrayList<VolumeDescriptor>> callback);

  void createVolume(String name, AsyncCallback<String> callback);

  void deleteVolumes(ArrayList<String> volumeUuids, AsyncCallback<Void> callback);

  /**
   * The id passed to the callback is the handle that getQueryProgress and cancelQuery take.
   */
  void startVolumeAnalysis(ArrayList<String> volumeUuids, AsyncCallback<String> callback);

  void getQueryProgress(String queryId, AsyncCallback<GetQueryProgress> callback);

  void cancelQuery(String queryId, AsyncCallback<Void> callback);

  void getTasks(AsyncCallback<ArrayList<TaskInfo>> callback);

  /**
   * The callback can receive null for an unknown id, so receivers must check before use.
   */
  void getTask(String taskId, AsyncCallback<TaskInfo> callback);

  void getSubTasksSummary(String taskId, AsyncCallback<SubTasksSummary> callback);

  void cancelTasks(ArrayList<String> taskIds, AsyncCallback<Void> callback);

  void getQuotas(AsyncCallback<ArrayList<Quota>> callback);

  /**
   * A quota sent without limits is dropped, and this interface has no separate call for deleting a
   * quota.
   */
  void setQuota(Quota quota, AsyncCallback<Void> callback);

  void getAlertRules(AsyncCallback<ArrayList<AlertRule>> callback);

  void getAlerts(AsyncCallback<ArrayList<Alert>> callback);

  void silenceAlert(Alert alert, long silenceForS, AsyncCallback<Void> callback);

  void acknowledgeAlert(Alert alert, AsyncCallback<Void> callback);

  void getLatestAuditEvent(AuditEvent.SubjectType subjectType, String subjectId, AsyncCallback<AuditEvent> callback);

  void getAuditLog(AuditEvent.SubjectType subjectType, String subjectId, AsyncCallback<ArrayList<AuditEvent>> callback);

  void getPolicyRules(AsyncCallback<ArrayList<PolicyRule>> callback);

  void getPolicyPresets(AsyncCallback<ArrayList<PolicyPreset>> callback);

  /**
   * Create or update is chosen by whether the rule already has a uuid, and the Void result does
   * not say which one happened.
   */
  void savePolicyRule(PolicyRule rule, AsyncCallback<Void> callback);

  void deletePolicyRules(ArrayList<String> ruleUuids, AsyncCallback<Void> callback);

  void getEnforcePlacementPolicy(AsyncCallback<EnforcePlacementPolicy> callback);

  void getRecodePolicy(AsyncCallback<RecodePolicy> callback);

  void setHealthManagerPolicies(EnforcePlacementPolicy placement, RecodePolicy recode, AsyncCallback<Void> callback);

  void getDnsServerConfig(AsyncCallback<DnsServerConfig> callback);

  void setDnsServerConfig(DnsServerConfig config, AsyncCallback<Void> callback);
}
