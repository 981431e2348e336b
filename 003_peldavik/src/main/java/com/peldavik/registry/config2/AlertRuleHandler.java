/*
 * Stores and reads alerting rules through a rule DAO, checking the caller's permissions before
 * every store or read. Writes go through saveRule, which checks the name, requires
 * ALERTS_CONFIGURE, saves the descriptor and records an audit event that names the rule. A null
 * descriptor is refused rather than deleted. Reads return one rule by id, or every stored rule
 * when no id is given.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.ALERTS_CONFIGURE;
import static com.peldavik.common.access.Permission.ALERTS_GET;

import com.google.common.base.Strings;
import com.peldavik.common.access.AccessContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.RuleDao;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Collections;

public class AlertRuleHandler implements ConfigHandler {

    private final RuleDao ruleDatabase;
    private final AuditLogService auditor;

    public AlertRuleHandler(RuleDao ruleDatabase, AuditLogService auditor) {
        this.ruleDatabase = ruleDatabase;
        this.auditor = auditor;
    }

    public void saveRule(AccessContext accessContext, String ruleName, AUTOMATION$RuleDescriptor rule)
            throws ErrorResponseException {
        // The name check runs before the permission check, so a bad name fails with an argument
        // error even for a caller who lacks ALERTS_CONFIGURE.
        RpcChecks.checkArgument(isValidRuleName(ruleName), "The rule configuration name must not be empty or contain quotes.");

        accessContext.checkPermission(ALERTS_CONFIGURE);
        if (rule != null) {
            // Write rule
            ruleDatabase.save(rule);
            // The audit subject is the descriptor's own rule identifier, not the ruleName
            // argument.
            auditor.record(accessContext, "Changed alerting rule", DIRDATAMODEL$AuditEvent$SubjectType.RULE,
                    rule.getRuleIdentifier(), null);
        } else {
            // A null descriptor stands for a delete request, and that request is always refused
            // with IO_ERROR.
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "Cannot delete alerting rule " + ruleName);
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String ruleId) {
        accessContext.checkPermission(ALERTS_GET);
        if (!Strings.isNullOrEmpty(ruleId)) {
            AUTOMATION$RuleDescriptor ruleDescriptor =  ruleDatabase.find(ruleId);
            // An unknown id yields an empty list, never null.
            return ruleDescriptor == null
                ? Collections.emptyList()
                : Collections.singletonList(ruleDescriptor);
        } else {
            // A null or empty id returns every stored rule.
            return ruleDatabase.getAll();
        }
    }

    /**
     * Rejects empty names and any name holding a single or double quote: "cpu-high" passes, while
     * "it's" and `a"b` fail.
     */
    private static boolean isValidRuleName(String ruleName) {
        return !ruleName.isEmpty()
            && !ruleName.contains("\"")
            && !ruleName.contains("\'");
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config)
            throws ErrorResponseException {
        // The cast means a config of any other type fails with ClassCastException before any check
        // runs.
        saveRule(accessContext, configName, (AUTOMATION$RuleDescriptor) config);
    }
}
