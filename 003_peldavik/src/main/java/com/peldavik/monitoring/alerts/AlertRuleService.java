/*
 * Serves five RPCs over three collaborators. The rule registry is used for lookups and reloads,
 * RuleDao stores edited rule descriptors, and AlertStore holds the active alerts and their
 * silencing. getActiveAlerts and getAlertStats both walk the store's active alerts; the first
 * builds one entry per alert with one entity per affected label set, and the second counts alerts
 * into exclusive groups. configureRule edits a copy of a rule's descriptor, saves it and then
 * reloads the rule. On every path, each handler answers exactly once, with either sendResponse or
 * sendError.
 */
package com.peldavik.monitoring.alerts;

import com.google.protobuf.Descriptors;
import com.peldavik.alerts.Alert;
import com.peldavik.alerts.AlertStore;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.monitoring.templates.MessageTemplate;
import com.peldavik.proto.AUTOMATION$ActiveAlert;
import com.peldavik.proto.AUTOMATION$ActiveAlert$Builder;
import com.peldavik.proto.AUTOMATION$AlertSeverity;
import com.peldavik.proto.AUTOMATION$AlertState;
import com.peldavik.proto.AUTOMATION$ConfigureRuleRequest;
import com.peldavik.proto.AUTOMATION$ConfigureRuleResponse;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsRequest;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsResponse$Builder;
import com.peldavik.proto.AUTOMATION$GetAlertStatsRequest;
import com.peldavik.proto.AUTOMATION$GetAlertStatsResponse;
import com.peldavik.proto.AUTOMATION$GetRulesRequest;
import com.peldavik.proto.AUTOMATION$GetRulesResponse;
import com.peldavik.proto.AUTOMATION$GetRulesResponse$Builder;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder;
import com.peldavik.proto.AUTOMATION$SignalingEntity;
import com.peldavik.proto.AUTOMATION$SignalingEntity$Builder;
import com.peldavik.proto.AUTOMATION$SilenceAlertRequest;
import com.peldavik.proto.AUTOMATION$SilenceAlertResponse;
import com.peldavik.proto.AUTOMATIONServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.registry.database.dao.RuleDao;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * The registry's alert-rules service (interface 61010) over the rules of an AlertRuleRegistry
 * and the alerts they raise in the AlertStore.
 */
public class AlertRuleService extends AUTOMATIONServiceSkeleton {
    private final AlertRuleRegistry rules;
    /**
     * Used only by configureRule, to store the edited descriptor before the rule is reloaded.
     */
    private final RuleDao ruleDao;
    private final AlertStore alertStore;

    public AlertRuleService(AlertRuleRegistry rules, RuleDao ruleDao, AlertStore alertStore) {
        this.rules = rules;
        this.ruleDao = ruleDao;
        this.alertStore = alertStore;
    }

    @Override
    public void getActiveAlerts(AUTOMATION$GetActiveAlertsRequest request, RpcCall call) {
        AUTOMATION$GetActiveAlertsResponse$Builder response = AUTOMATION$GetActiveAlertsResponse.newBuilder();
        for (Alert alert : alertStore.getActiveAlerts()) {
            // The rule can be null when the alert's identifier is no longer registered; toEntity
            // then leaves out the user message and suggested action.
            MonitoringRule rule = rules.getRule(alert.getRuleIdentifier());
            // Severity is converted by constant name, so both enums must have matching names or
            // valueOf throws IllegalArgumentException. The firing time is the current time in
            // seconds minus the duration: at 1,000,000 s with a duration of 300 s it is 999,700.
            AUTOMATION$ActiveAlert$Builder active = AUTOMATION$ActiveAlert.newBuilder()
                    .setRuleIdentifier(alert.getRuleIdentifier())
                    .setAlertIdentifier(alert.getAlertIdentifier())
                    .setSeverity(AUTOMATION$AlertSeverity.valueOf(alert.getSeverity().name()))
                    .setAlertState(alert.getAlertState())
                    .setFiringSinceTimestampS(System.currentTimeMillis() / 1000 - alert.getDurationSeconds());
            // Each label map becomes one SignalingEntity, so an alert that affects three devices
            // reports three entities.
            for (Map<String, String> labels : alert.getAffectedEntities(false)) {
                active.addEntity(toEntity(rule, alert, labels));
            }
            response.addRule(active);
        }
        call.sendResponse(response.build(), null);
    }

    /** The entity's labels go into the fields of the same name ("device-id" to device_id). */
    private static AUTOMATION$SignalingEntity toEntity(MonitoringRule rule, Alert alert, Map<String, String> labels) {
        AUTOMATION$SignalingEntity$Builder entity = AUTOMATION$SignalingEntity.newBuilder();
        for (Map.Entry<String, String> label : labels.entrySet()) {
            // Label keys with no matching field, or whose field is not a string, are skipped
            // silently, so extra labels never cause an error.
            Descriptors.FieldDescriptor field =
                    AUTOMATION$SignalingEntity.getDescriptor().findFieldByName(label.getKey().replace('-', '_'));
            if (field != null && field.getJavaType() == Descriptors.FieldDescriptor.JavaType.STRING) {
                entity.setField(field, label.getValue());
            }
        }
        // Both texts are formatted from the sensor's templates, using this entity's labels and the
        // sensor's parameters.
        if (rule != null) {
            entity.setUserMessage(MessageTemplate.format(rule.getSensor().getSensor().getMessage(), labels,
                    rule.getSensor().getParameters()));
            entity.setUserSuggestedAction(MessageTemplate.format(rule.getSensor().getSensor().getSuggestedAction(),
                    labels, rule.getSensor().getParameters()));
        }
        // The silenced-until time is sent only for unacknowledged alerts with a positive time,
        // truncated to whole seconds: 90,500 ms becomes 90.
        if (!alert.isAcknowledged() && alert.getSilencedUntilMs() > 0) {
            entity.setSilencedUntilTimestampS(alert.getSilencedUntilMs() / 1000);
        }
        return entity.build();
    }

    @Override
    public void getRules(AUTOMATION$GetRulesRequest request, RpcCall call) {
        AUTOMATION$GetRulesResponse$Builder response = AUTOMATION$GetRulesResponse.newBuilder();
        for (MonitoringRule rule : rules.getRules()) {
            // Each descriptor is built fresh from the rule's current sensor and alert
            // configuration, so it reflects the latest reload.
            response.addRule(rule.getDescriptor());
        }
        call.sendResponse(response.build(), null);
    }

    @Override
    public void getAlertStats(AUTOMATION$GetAlertStatsRequest request, RpcCall call) {
        int acknowledged = 0;
        int silenced = 0;
        int[] active = new int[AlertSeverity.values().length];
        // Each alert is counted in exactly one group: acknowledgement wins over SILENCED, and only
        // the remaining alerts are counted by severity.
        for (Alert alert : alertStore.getActiveAlerts()) {
            if (alert.isAcknowledged()) {
                acknowledged++;
            } else if (alert.getAlertState() == AUTOMATION$AlertState.SILENCED) {
                silenced++;
            } else {
                // The array is indexed by AlertSeverity ordinal and sized to that enum, so each
                // severity constant has a slot.
                active[alert.getSeverity().ordinal()]++;
            }
        }
        // INFO, WARNING and ERROR are all the AlertSeverity constants, so every unacknowledged,
        // unsilenced alert shows up in one of the three active counts.
        call.sendResponse(AUTOMATION$GetAlertStatsResponse.newBuilder()
                .setAcknowledgedAlertCount(acknowledged).setSilencedAlertCount(silenced)
                .setActiveInfoAlertCount(active[AlertSeverity.INFO.ordinal()])
                .setActiveWarnAlertCount(active[AlertSeverity.WARNING.ordinal()])
                .setActiveErrorAlertCount(active[AlertSeverity.ERROR.ordinal()]).build(), null);
    }

    /**
     * Stores the rule with the given alert configuration and sensor parameters and reloads it, so
     * its sensor checks with them from then on.
     */
    @Override
    public void configureRule(AUTOMATION$ConfigureRuleRequest request, RpcCall call) {
        // An unknown rule answers ENTITY_NOT_FOUND, and nothing is stored.
        MonitoringRule rule = rules.getRule(request.getRuleIdentifier());
        if (rule == null) {
            call.sendError(RPC$ErrorType.ENTITY_NOT_FOUND, RPC$POSIXErrno.POSIX_ERROR_NONE,
                    "Rule " + request.getRuleIdentifier() + " unknown");
            return;
        }
        // The edit starts from the rule's current descriptor, so any part the request leaves out
        // keeps its present value.
        AUTOMATION$RuleDescriptor$Builder descriptor = rule.getDescriptor().toBuilder();
        if (request.hasSetAlertConfig()) {
            // Protobuf merge semantics apply: fields set in the request overwrite, unset fields
            // keep their current value, and repeated fields are appended.
            descriptor.getAlertConfigBuilder().mergeFrom(request.getSetAlertConfig());
        }
        // Sensor parameters are replaced as a whole rather than merged. An empty list in the
        // request leaves the current parameters unchanged, so this call cannot clear them all.
        if (request.getSetSensorParametersCount() > 0) {
            descriptor.getSensorBuilder().clearSensorParameters()
                    .addAllSensorParameters(request.getSetSensorParametersList());
        }
        try {
            // Save comes before reload so the reload picks up the stored descriptor. If saving
            // throws, the reload is skipped.
            ruleDao.save(descriptor.build());
            rules.reloadRule(request.getRuleIdentifier());
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
            return;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException thrown by either save or reload is reported to the
            // caller as INVALID_ARGUMENTS.
            call.sendError(RPC$ErrorType.INVALID_ARGUMENTS, RPC$POSIXErrno.POSIX_ERROR_NONE, e.getMessage());
            return;
        }
        call.sendResponse(AUTOMATION$ConfigureRuleResponse.getDefaultInstance(), null);
    }

    /** Silences the alert for the given time; without a time it acknowledges the alert. */
    @Override
    public void silenceAlert(AUTOMATION$SilenceAlertRequest request, RpcCall call) {
        // With no silence time, null is passed, which per the method's contract acknowledges the
        // alert. A false result means the store had no such alert to silence.
        if (!alertStore.silence(request.getAlertIdentifier(),
                request.hasSilenceForS() ? request.getSilenceForS() : null)) {
            call.sendError(RPC$ErrorType.ENTITY_NOT_FOUND, RPC$POSIXErrno.POSIX_ERROR_NONE,
                    "No firing alert " + request.getAlertIdentifier());
            return;
        }
        call.sendResponse(AUTOMATION$SilenceAlertResponse.getDefaultInstance(), null);
    }
}
