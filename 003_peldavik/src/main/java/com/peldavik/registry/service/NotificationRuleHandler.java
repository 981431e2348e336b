/*
 * Serves the notification-rule RPCs by checking a permission from the call's access context and
 * then reading or changing rules in a NotificationRuleStore. Listing needs NOTIFICATIONS_GET,
 * while set, create and delete need NOTIFICATIONS_CONFIGURE. Each handler replies through the
 * RpcCall and turns an ErrorResponseException from the store into an error reply. Creation first
 * gives the incoming rule a random UUID the store does not yet hold, stores that copy and returns
 * the UUID to the client.
 */
package com.peldavik.registry.service;

import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.NOTIFICATIONS$CreateNotificationRuleRequest;
import com.peldavik.proto.NOTIFICATIONS$CreateNotificationRuleResponse;
import com.peldavik.proto.NOTIFICATIONS$DeleteNotificationRuleRequest;
import com.peldavik.proto.NOTIFICATIONS$DeleteNotificationRuleResponse;
import com.peldavik.proto.NOTIFICATIONS$GetNotificationRulesRequest;
import com.peldavik.proto.NOTIFICATIONS$GetNotificationRulesResponse;
import com.peldavik.proto.NOTIFICATIONS$SetNotificationRuleRequest;
import com.peldavik.proto.NOTIFICATIONS$SetNotificationRuleResponse;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL$NotificationRule;
import com.peldavik.proto.NOTIFICATIONSServiceSkeleton;
import com.peldavik.registry.database.dao.NotificationRuleStore;
import com.peldavik.rpc.RpcCall;

import java.util.List;
import java.util.UUID;

/**
 * Service handlers for reading and updating persisted notification rules.
 */
public class NotificationRuleHandler extends NOTIFICATIONSServiceSkeleton {

    /**
     * Backing store for all four RPCs; UUID generation also probes it for collisions.
     */
    private final NotificationRuleStore ruleStore;
    /**
     * Supplies the per-call access context used for every permission check here.
     */
    private final RpcAccessControl auditor;

    public NotificationRuleHandler(NotificationRuleStore database,
            RpcAccessControl auditor) {
        this.ruleStore = database;
        this.auditor = auditor;
    }

    @Override
    public void getNotificationRules(NOTIFICATIONS$GetNotificationRulesRequest request,
                                     RpcCall call) {
        // The check runs before the try block, so only an ErrorResponseException from the store
        // calls is caught and sent back with sendError.
        auditor.getAccessContext(call).checkPermission(Permission.NOTIFICATIONS_GET);
        try {
            List<NOTIFICATIONSDATAMODEL$NotificationRule> notificationRules = ruleStore
                    .getRules();
            call.sendResponse(NOTIFICATIONS$GetNotificationRulesResponse.newBuilder()
                    .addAllRule(notificationRules)
                    .build(), null);
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
        }
    }

    @Override
    public void setNotificationRule(NOTIFICATIONS$SetNotificationRuleRequest request,
                                    RpcCall call) {
        auditor.getAccessContext(call).checkPermission(Permission.NOTIFICATIONS_CONFIGURE);
        try {
            // The rule is passed on exactly as sent; this handler does no field checks of its own.
            ruleStore.updateRule(request.getRuleToSet());
            call.sendResponse(NOTIFICATIONS$SetNotificationRuleResponse.getDefaultInstance(), null);
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
        }
    }

    @Override
    public void createNotificationRule(NOTIFICATIONS$CreateNotificationRuleRequest request,
                                       RpcCall call) {
        auditor.getAccessContext(call).checkPermission(Permission.NOTIFICATIONS_CONFIGURE);
        try {
            NOTIFICATIONSDATAMODEL$NotificationRule input = request.getRuleToCreate();
            // Any UUID the client put in the rule is replaced, so the stored rule and the response
            // carry the generated one.
            NOTIFICATIONSDATAMODEL$NotificationRule rule = assignUniqueUuid(input);
            ruleStore.addRule(rule);
            call.sendResponse(NOTIFICATIONS$CreateNotificationRuleResponse.newBuilder()
                    .setUuid(rule.getUuid()).build(), null);
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
        }
    }

    @Override
    public void deleteNotificationRule(NOTIFICATIONS$DeleteNotificationRuleRequest request,
                                       RpcCall call) {
        auditor.getAccessContext(call).checkPermission(Permission.NOTIFICATIONS_CONFIGURE);
        try {
            ruleStore.deleteRule(request.getUuid());
            call.sendResponse(NOTIFICATIONS$DeleteNotificationRuleResponse.getDefaultInstance(), null);
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
        }
    }
        
    /**
     * Draws random UUIDs until containsRule reports one as free, then returns a copy of the
     * candidate with that UUID set; a clash simply loops and draws again, and the loop ends only
     * on a free UUID.
     */
    private NOTIFICATIONSDATAMODEL$NotificationRule assignUniqueUuid(
            NOTIFICATIONSDATAMODEL$NotificationRule candidate) {
        while (true) {
            String generatedUuid = UUID.randomUUID().toString();
            if (!ruleStore.containsRule(generatedUuid)) {
                return candidate.toBuilder()
                        .setUuid(generatedUuid)
                        .build();
            }
        }
    }
}
