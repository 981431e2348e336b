/*
 * Stores alerting rule descriptors through a RuleDao and writes an audit entry after each
 * successful save. Both put and update validate the rule name, then check ALERTS_CONFIGURE, then
 * save and log. list needs ALERTS_GET and returns one rule by id or all rules. Creation and
 * deletion always fail, and so does a delete requested through put with a null value. The
 * Object-typed interface methods cast their argument to the rule descriptor and forward to the
 * typed overloads.
 */
package com.peldavik.registry.config;

import com.google.common.base.Strings;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.CONFIGURATION$CreateGlobalConfigurationResponse;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.audit.AuditLog;
import com.peldavik.registry.database.dao.RuleDao;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Collections;

/**
 * Sets and gets alerting rule configuration. Creating and deleting rules is not supported.
 */
public class AlertRuleResource implements ConfigResource {

  private final RuleDao ruleStore;
  private final AuditLog auditLog;

  public AlertRuleResource(RuleDao ruleStore, AuditLog auditLog) {
    this.ruleStore = ruleStore;
    this.auditLog = auditLog;
  }

  public void put(AccessContext authContext, String id, AUTOMATION$RuleDescriptor value) throws ErrorResponseException {
    // The name check runs before the permission check, so a name such as "" or cpu"high fails with
    // an argument error even for a caller without configure rights.
    RpcChecks.checkArgument(isValidRuleName(id), "The rule configuration name must not be empty or contain quotes.");
    authContext.checkPermission(Permission.ALERTS_CONFIGURE);
    if (value != null) {
      ruleStore.save(value);
      // The audit subject is the descriptor's own identifier; the id argument is only checked for
      // format and is not compared with it.
      auditLog.log(authContext, "Changed alerting rule", DIRDATAMODEL$AuditEvent$SubjectType.RULE,
          value.getRuleIdentifier(), null);
    } else {
      // A null value asks for the rule to be removed, which this resource refuses, so it fails
      // with IO_ERROR.
      throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "Cannot delete alerting rule " + id);
    }
  }

  @Override
  public Collection list(AccessContext authContext, String id) {
    authContext.checkPermission(Permission.ALERTS_GET);
    if (!Strings.isNullOrEmpty(id)) {
      AUTOMATION$RuleDescriptor descriptor = ruleStore.find(id);
      // A missing rule gives an empty list rather than an error.
      return (descriptor == null) ? Collections.emptyList() : Collections.singletonList(descriptor);
    }
    return ruleStore.getAll();
  }

  private static boolean isValidRuleName(String id) {
    // Rejects empty names and any name containing a double or single quote; a null id throws
    // NullPointerException at isEmpty.
    return !id.isEmpty() && !id.contains("\"") && !id.contains("'");
  }

  public CONFIGURATION$CreateGlobalConfigurationResponse create(AccessContext authContext,
      AUTOMATION$RuleDescriptor createdObject) {
    throw new UnsupportedOperationException(
        "Alert rule creation is not allowed. Only update and get operations are allowed.");
  }

  public void update(AccessContext authContext, AUTOMATION$RuleDescriptor updatedConfig) throws ErrorResponseException {
    // The name comes from the descriptor itself, since update has no separate id.
    RpcChecks.checkArgument(isValidRuleName(updatedConfig.getRuleIdentifier()),
        "The rule configuration name must not be empty or contain quotes.");
    authContext.checkPermission(Permission.ALERTS_CONFIGURE);
    ruleStore.save(updatedConfig);
    auditLog.log(authContext, "Changed alerting rule", DIRDATAMODEL$AuditEvent$SubjectType.RULE,
        updatedConfig.getRuleIdentifier(), null);
  }

  @Override
  public void delete(AccessContext authContext, String id) {
    throw new UnsupportedOperationException(
        "Alert rule deletion is not allowed. Only update and get operations are allowed.");
  }

  @Override
  public void update(AccessContext authContext, Object updatedConfig) throws ErrorResponseException {
    this.update(authContext, (AUTOMATION$RuleDescriptor) updatedConfig);
  }

  @Override
  public CONFIGURATION$CreateGlobalConfigurationResponse create(AccessContext authContext,
      Object createdObject) {
    return this.create(authContext, (AUTOMATION$RuleDescriptor) createdObject);
  }

  @Override
  public void put(AccessContext authContext, String id, Object config)
      throws ErrorResponseException {
    this.put(authContext, id, (AUTOMATION$RuleDescriptor) config);
  }

}
