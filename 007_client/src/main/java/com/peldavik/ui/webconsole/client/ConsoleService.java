package com.peldavik.ui.webconsole.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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
 * The console's calls to its server, which passes them on to the management API for the
 * logged-in user. Everything but login and getLoginInfo needs a login, else it throws an
 * AuthorizationException (a ServiceCallException).
 */
@RemoteServiceRelativePath("console")
public interface ConsoleService extends RemoteService {
  /** The login of this browser session, or null. */
  LoginInfo getLoginInfo();

  LoginInfo login(String userName, String password) throws ServiceCallException;

  void logout();

  void changePassword(UserParameter parameter) throws ServiceCallException;

  HealthManagerStatus getHealthStatus() throws ServiceCallException;

  ArrayList<ServiceDescriptor> getServices() throws ServiceCallException;

  /** The host facts (cores, memory, IPMI ...) of the servers named, qualified by host name. */
  ArrayList<SystemMetricResponse> getHostMetrics(ArrayList<String> hostNames)
      throws ServiceCallException;

  void deregisterServices(ArrayList<String> serviceUuids) throws ServiceCallException;

  ArrayList<Client> getClients() throws ServiceCallException;

  ArrayList<DeviceDescriptor> getDevices() throws ServiceCallException;

  /** Tenant names by tenant id. */
  HashMap<String, String> getTenants() throws ServiceCallException;

  ArrayList<VolumeDescriptor> getVolumes() throws ServiceCallException;

  String createVolume(String name) throws ServiceCallException;

  void deleteVolumes(ArrayList<String> volumeUuids) throws ServiceCallException;

  /** Starts an analysis query over the volumes; returns the query id. */
  String startVolumeAnalysis(ArrayList<String> volumeUuids) throws ServiceCallException;

  GetQueryProgress getQueryProgress(String queryId) throws ServiceCallException;

  void cancelQuery(String queryId) throws ServiceCallException;

  /** The root tasks, newest first. */
  ArrayList<TaskInfo> getTasks() throws ServiceCallException;

  /** Any task (also a subtask) by id, or null. */
  TaskInfo getTask(String taskId) throws ServiceCallException;

  SubTasksSummary getSubTasksSummary(String taskId) throws ServiceCallException;

  void cancelTasks(ArrayList<String> taskIds) throws ServiceCallException;

  /** The quotas with their limits and current usage, one per quota pool. */
  ArrayList<Quota> getQuotas() throws ServiceCallException;

  /** Sets the consumer's limits (a new quota has a null id); a quota without limits is dropped. */
  void setQuota(Quota quota) throws ServiceCallException;

  ArrayList<AlertRule> getAlertRules() throws ServiceCallException;

  /** The firing and silenced alerts, one per alert and entity. */
  ArrayList<Alert> getAlerts() throws ServiceCallException;

  void silenceAlert(Alert alert, long silenceForS) throws ServiceCallException;

  void acknowledgeAlert(Alert alert) throws ServiceCallException;

  /** The latest audit log event of the subject, or null. */
  AuditEvent getLatestAuditEvent(AuditEvent.SubjectType subjectType, String subjectId)
      throws ServiceCallException;

  ArrayList<AuditEvent> getAuditLog(AuditEvent.SubjectType subjectType, String subjectId)
      throws ServiceCallException;

  ArrayList<PolicyRule> getPolicyRules() throws ServiceCallException;

  ArrayList<PolicyPreset> getPolicyPresets() throws ServiceCallException;

  /** Creates the rule when it has no uuid yet, else updates it. */
  void savePolicyRule(PolicyRule rule) throws ServiceCallException;

  void deletePolicyRules(ArrayList<String> ruleUuids) throws ServiceCallException;

  EnforcePlacementPolicy getEnforcePlacementPolicy() throws ServiceCallException;

  RecodePolicy getRecodePolicy() throws ServiceCallException;

  void setHealthManagerPolicies(EnforcePlacementPolicy placement, RecodePolicy recode)
      throws ServiceCallException;

  DnsServerConfig getDnsServerConfig() throws ServiceCallException;

  void setDnsServerConfig(DnsServerConfig config) throws ServiceCallException;
}
